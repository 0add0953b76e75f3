/*
 * Starts a targets promotion for a release bundle version. It checks read and distribute
 * permission and bundle state, reads the manifest and hashes the requested target mappings. It
 * then finds, reuses or creates a TARGETS promotion record and hands the work to a transactional
 * command, either directly or through an async command. The lookup prefers a STARTED record, then
 * the newest COMPLETED one: a STARTED record with the same mapping hash is reused, and a COMPLETED
 * one leads to a fresh record. A differing hash or any other status ends in a conflict exception.
 */
package com.jalrenor.bh.command.promotion;

import com.google.common.annotations.VisibleForTesting;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.command.promotion.base.BundleCreateTargetsPromotionAsyncCommand;
import com.jalrenor.bh.command.promotion.base.BundleCreateTargetsPromotionTxCommand;
import com.jalrenor.bh.context.request.promotion.PromotionCreateContext;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.dao.record.PromotionRecord;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.status.PromotionXrayRetrievalStatus;
import com.jalrenor.bh.model.enums.type.PromotionType;
import com.jalrenor.bh.model.manifest.BundleManifest;
import com.jalrenor.bh.resource.model.request.distribution.BundleCloseTransactionRequest;
import com.jalrenor.bh.resource.model.request.promotion.CreatePromotionRequest;
import com.jalrenor.bh.resource.model.request.promotion.CreateTargetsPromotionRequest;
import com.jalrenor.bh.resource.model.response.promotion.TargetsPromotionResponse;
import com.jalrenor.bh.service.BundlePlatformService;
import com.jalrenor.bh.service.dao.BundlePromotionRecordService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.service.manifest.BundleManifestService;
import com.jalrenor.bh.util.BundleAuthUtils;
import com.jalrenor.bh.util.BundleJsonUtils;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import jakarta.annotation.Nullable;

import java.beans.ConstructorProperties;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import static com.jalrenor.bh.acl.error.factory.BundleExceptionFactory.buildConflictException;
import static com.jalrenor.bh.async.BundleAsyncContext.asyncCtx;
import static com.jalrenor.bh.command.promotion.BundleCreatePromotionCommand.validateBundleStatus;
import static com.jalrenor.bh.command.promotion.BundleCreatePromotionCommand.validateSubjectsNotEmpty;
import static com.jalrenor.bh.model.enums.status.EventStatus.COMPLETED;
import static com.jalrenor.bh.model.enums.status.EventStatus.STARTED;
import static com.jalrenor.bh.util.BundlePathUtils.buildBundleVersionPath;

@lombok.extern.slf4j.Slf4j
@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({
        "bundleCreateTargetsPromotionTxCommand",
        "bundleCreateTargetsPromotionAsyncCommand",
        "bundleRecordService",
        "bundlePromotionRecordService",
        "bundlePlatformService",
        "bundleManifestService",
        "bundlePermissionValidatorFactory",
})))
public class BundleCreateTargetsPromotionCommand {

    // Used both as the stage of every promotion record created here and as the environment name
    // passed to the targets commands and to the in-progress lookup, so all of them refer to the
    // same stage.
    public static final String DISTRIBUTION_INTERNAL_ENV_NAME = "DISTRIBUTION_INTERNAL_ENV";

    private final BundleCreateTargetsPromotionTxCommand bundleCreateTargetsPromotionTxCommand;
    private final BundleCreateTargetsPromotionAsyncCommand bundleCreateTargetsPromotionAsyncCommand;
    private final BundleRecordService bundleRecordService;
    private final BundlePromotionRecordService bundlePromotionRecordService;
    private final BundlePlatformService bundlePlatformService;
    private final BundleManifestService bundleManifestService;
    private final BundlePermissionValidatorFactory bundlePermissionValidatorFactory;

    @NonNull
    public TargetsPromotionResponse createTargetsPromotion(@NonNull PromotionCreateContext ctx,
            @NonNull CreateTargetsPromotionRequest request) throws BundleException {
        // Overload without a close-transaction request; null is passed through to the targets
        // commands.
        return createTargetsPromotion(ctx, request, null);
    }

    @NonNull
    public TargetsPromotionResponse createTargetsPromotion(@NonNull PromotionCreateContext ctx,
            @NonNull CreateTargetsPromotionRequest request,
            @Nullable BundleCloseTransactionRequest closeRequest) throws BundleException {

        // Runs before the permission checks and record lookups below, which all take the same
        // context.
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);

        // Both read and distribute permission are required; if either check fails, the request
        // stops before any record is read or created.
        bundlePermissionValidatorFactory.get().validateBundleReadPermitted(ctx);
        bundlePermissionValidatorFactory.get().validateBundleDistributePermitted(ctx);
        BundleRecord bundleRecord = bundleRecordService.getBundleRecord(ctx);
        // A bundle in a rejected state stops here, before the manifest is read.
        validateBundleStatus(bundleRecord);

        // Reads the bundle manifest
        BundleManifest manifest = bundleManifestService.readBundleManifest(ctx);
        validateSubjectsNotEmpty(manifest);

        // Get the target mappings from the request
        Map<String, Map<String, String>> mappings = request.mappings();
        // The hash identifies this mapping set: it is stored on a new record and compared with an
        // existing one. A retry with the same mappings can then reuse a STARTED record, while
        // different mappings conflict.
        String targetsMappingSha256 = BundleJsonUtils.getTargetMappingsSha256(mappings);

        // Validates if we can create a promotion record for this bundle version for Targets Promotion
        PromotionRecord promotionRecord =
                validateTargetsPromotionRecordAndCreateIfMissing(ctx, targetsMappingSha256);
        // For a reused STARTED record this is the existing id, so the targets command runs again
        // against that same record.
        long promotionId = promotionRecord.getPromotionId();

        // Trigger async or sync, create Targets.
        if (ctx.isAsync()) {
            bundleCreateTargetsPromotionAsyncCommand.createTargetsTx(asyncCtx(), ctx,
                    DISTRIBUTION_INTERNAL_ENV_NAME, manifest, mappings, promotionId,
                    bundleRecord.getBundleId(), closeRequest);
            log.info("Target Promotion for bundle {} triggered successfully.", buildBundleVersionPath(ctx));
        } else {
            bundleCreateTargetsPromotionTxCommand.createTargetsTx(ctx,
                    DISTRIBUTION_INTERNAL_ENV_NAME, manifest, mappings, promotionId,
                    bundleRecord.getBundleId(), closeRequest);
            log.info("Target Promotion for bundle {} completed.", buildBundleVersionPath(ctx));
        }

        // createdMillis comes from the chosen record, so a reused STARTED record reports its
        // original creation time, not this call's.
        return TargetsPromotionResponse.builder()
                .releaseBundleName(ctx.getReleaseBundleName())
                .releaseBundleVersion(ctx.getReleaseBundleVersion())
                .createdMillis(promotionRecord.getCreatedAt())
                .build();
    }

    @NonNull
    public PromotionRecord validateTargetsPromotionRecordAndCreateIfMissing(
            @NonNull PromotionCreateContext ctx,
            @NonNull String targetsMappingSha256) {

        log.info("Searching promotion record for bundle {}", buildBundleVersionPath(ctx));
        Optional<PromotionRecord> existingRecordOpt = getFilteredPromotionRecord(ctx);

        // No TARGETS record outside FAILED or DELETED exists, yet the separate in-progress lookup
        // must still come back empty before a new STARTED record is created.
        if (existingRecordOpt.isEmpty()) {
            log.info("Promotion record for bundle {} doesn't exist, creating a new one.",
                    buildBundleVersionPath(ctx));
            checkNoTargetsPromotionInProgress(ctx);
            return createAndGetPromotionRecord(ctx, targetsMappingSha256);
        }

        PromotionRecord existingRecord = existingRecordOpt.get();
        log.info("Promotion record already exists for bundle {} with status {}",
                buildBundleVersionPath(ctx), existingRecord.getStatus());

        // The hash check precedes the status checks, so a mismatch raises the conflict even for a
        // STARTED or COMPLETED record.
        validateTargetsMappingsHash(existingRecord, targetsMappingSha256, ctx);

        // Reusing the STARTED record makes a repeated request with the same mappings continue it
        // rather than create a second record.
        if (existingRecord.getStatus() == STARTED) {
            log.info("Reusing existing STARTED promotion record for bundle {}",
                    buildBundleVersionPath(ctx));
            return existingRecord;
        }

        // Redistribution: create a new promotion record
        if (existingRecord.getStatus() == COMPLETED) {
            log.info("Redistribution detected for bundle {}. Creating new promotion record for evidence sync.",
                    buildBundleVersionPath(ctx));
            // Reaching here means no STARTED TARGETS record was found, yet the in-progress lookup
            // still has to pass before the new record is made.
            checkNoTargetsPromotionInProgress(ctx);
            return createAndGetPromotionRecord(ctx, targetsMappingSha256);
        }

        // Reached only through the last fallback of getFilteredPromotionRecord, when the chosen
        // record is neither STARTED nor COMPLETED.
        String errorMessage = "Promotion record already exists with unexpected status: " + existingRecord.getStatus();
        log.error(errorMessage);
        throw buildConflictException(errorMessage);
    }

    @NonNull
    private PromotionRecord createAndGetPromotionRecord(@NonNull PromotionCreateContext ctx,
            @NonNull String targetsMappingSha256) {
        Long promotionId = createTargetPromotionRecord(ctx, targetsMappingSha256);
        // Re-reads the record by its new id so the caller gets the stored fields, including the
        // createdAt used in the response.
        return bundlePromotionRecordService.getPromotionRecord(promotionId);
    }

    private void checkNoTargetsPromotionInProgress(@NonNull PromotionCreateContext ctx) {
        // The lambda throws out of ifPresent, so any in-progress record found for this stage
        // aborts the caller with a conflict.
        bundlePromotionRecordService.getPromotionRecordInProgress(ctx, DISTRIBUTION_INTERNAL_ENV_NAME, 0L)
                .ifPresent(promotionRecord -> {
                    log.warn("Distribution already in progress for bundle {}", buildBundleVersionPath(ctx));
                    throw buildConflictException("Distribution already in progress: %s",
                            buildBundleVersionPath(ctx));
                });
    }

    // Ignores FAILED/DELETED records; priority: STARTED > latest COMPLETED > first remaining
    @NonNull
    private Optional<PromotionRecord> getFilteredPromotionRecord(@NonNull PromotionCreateContext ctx) {
        // Example: records STARTED at 100 and COMPLETED at 200 and 300 yield the STARTED one;
        // without it, the COMPLETED record at 300 is chosen.
        List<PromotionRecord> promotionRecords = bundlePromotionRecordService.getPromotionRecords(ctx)
                .stream()
                .filter(r -> r.getType() == PromotionType.TARGETS
                        && r.getStatus() != EventStatus.FAILED
                        && r.getStatus() != EventStatus.DELETED)
                .toList();

        if (promotionRecords.isEmpty()) {
            return Optional.empty();
        }

        // Priority 1: Return STARTED if exists
        Optional<PromotionRecord> started = promotionRecords.stream()
                .filter(r -> r.getStatus() == EventStatus.STARTED)
                .max(Comparator.comparingLong(PromotionRecord::getCreatedAt));
        if (started.isPresent()) {
            return started;
        }

        // Priority 2: Return the last COMPLETED (by createdAt)
        Optional<PromotionRecord> latestCompleted = promotionRecords.stream()
                .filter(r -> r.getStatus() == EventStatus.COMPLETED)
                .max(Comparator.comparingLong(PromotionRecord::getCreatedAt));
        if (latestCompleted.isPresent()) {
            return latestCompleted;
        }

        // Priority 3: Return the first remaining promotionRecord
        return Optional.of(promotionRecords.getFirst());
    }

    @NonNull
    @VisibleForTesting
    Long createTargetPromotionRecord(@NonNull PromotionCreateContext ctx,
            @NonNull String targetsMappingSha256) {
        // New records are attributed to the current user and to this service's id.
        String createdBy = BundleAuthUtils.getCurrentUsername();
        String serviceId = bundlePlatformService.getServiceId();

        var request = CreatePromotionRequest.builder()
                .stage(DISTRIBUTION_INTERNAL_ENV_NAME)
                .build();

        // Records start as STARTED, typed TARGETS and carrying the mapping hash, with Xray
        // retrieval NOT_APPLICABLE; the lookup and the hash check above later match on these
        // fields.
        return bundlePromotionRecordService.createPromotionRecordTx(ctx, request, serviceId,
                STARTED, PromotionXrayRetrievalStatus.NOT_APPLICABLE, createdBy,
                PromotionType.TARGETS, targetsMappingSha256);
    }

    private void validateTargetsMappingsHash(@NonNull PromotionRecord promotionRecord,
            @NonNull String targetsMappingsSha256,
            @NonNull PromotionCreateContext ctx) {
        if (!promotionRecord.getTargetsMappingHash().equals(targetsMappingsSha256)) {
            String errorMessage = "Promotion record exists with a different targets mapping for bundle "
                    + buildBundleVersionPath(ctx);
            log.error(errorMessage);
            // The exception carries only a fixed code; the bundle path appears only in the log
            // line above.
            throw buildConflictException("UNMATCHING_TARGET_SHA256");
        }
    }
}
