/*
 * Checks stored evidence for bundle creations and promotions still marked UNVERIFIED and records
 * each outcome. verify handles one bundle from the request context after repository resolution and
 * a read-permission check. verifyAll takes every UNVERIFIED bundle the caller may read, then
 * sweeps all UNVERIFIED promotions whose bundle the caller may read. Each check builds an evidence
 * path, asks the verification service for a result, and acts on it: success marks the record
 * COMPLETED, a still-unverified result leaves it as is, and failure throws the result's cause.
 * Every check appends one entry to a shared results list, which becomes the response.
 */
package com.jalrenor.bh.command.bundle.verify;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.dao.record.PromotionRecord;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;
import com.jalrenor.bh.resource.model.response.bundle.BundleVerificationResponse;
import com.jalrenor.bh.resource.model.response.bundle.element.BundleVerificationResult;
import com.jalrenor.bh.service.dao.BundlePromotionRecordService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.service.verify.BundleEvidenceVerificationService;
import com.jalrenor.bh.service.verify.VerificationResult;
import com.jalrenor.bh.util.BundleDateTimeUtils;
import com.jalrenor.bh.util.BundlePathUtils;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@RequiredArgsConstructor
@Slf4j
public class BundleEvidenceVerificationCommand {
    /**
     * These are the entityType values in each result, used to tell creation checks from promotion
     * checks.
     */
    private static final String BUNDLE_CREATION = "Creation";
    private static final String BUNDLE_PROMOTION = "Promotion";

    private final BundleRecordService recordService;
    private final BundlePromotionRecordService promotionRecordService;
    private final BundleEvidenceVerificationService evidenceVerificationService;
    private final BundlePermissionValidator permissionValidator;

    @NonNull
    public BundleVerificationResponse verify(@NonNull BundleVersionBaseContext ctx) {
        // Resolve bundle repository key
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);

        // Validate permissions
        permissionValidator.validateBundleReadPermitted(ctx);

        // Retrieve bundle info
        BundleRecord bundleRecord = recordService.getBundleRecord(ctx);

        List<BundleVerificationResult> results = new ArrayList<>();
        // The single bundle goes through the same loop as verifyAll: its creation is checked only
        // if UNVERIFIED, but its UNVERIFIED promotions are checked whatever the bundle's status.
        verifyUnverifiedBundlesAndTheirUnverifiedPromotions(List.of(bundleRecord), results);

        return BundleVerificationResponse.builder().verificationResults(results).build();
    }

    @NonNull
    public BundleVerificationResponse verifyAll() {
        // Bundles the caller may not read are dropped without error; the project key for the
        // permission check is derived from the bundle repository.
        List<BundleRecord> bundleRecords = recordService.selectBundleRecordsByStatus(EventStatus.UNVERIFIED)
                .stream()
                .filter(record ->
                        permissionValidator.isBundleReadPermitted(record.getBundleRepo(), record.getBundleName(), BundleProjectUtils.extractProjectKey(record.getBundleRepo())))
                .collect(Collectors.toList());

        List<BundleVerificationResult> results = new ArrayList<>();
        verifyUnverifiedBundlesAndTheirUnverifiedPromotions(bundleRecords, results);
        // This second pass reaches UNVERIFIED promotions of any readable bundle, including bundles
        // whose creation is no longer UNVERIFIED and so were not selected above.
        verifyAllUnverifiedPromotions(results);

        return BundleVerificationResponse.builder().verificationResults(results).build();
    }

    private void verifyUnverifiedBundlesAndTheirUnverifiedPromotions(@NonNull List<BundleRecord> bundleRecords,
                                                                     @NonNull List<BundleVerificationResult> results) {
        // A FAILURE from any check throws out of this loop, so later bundles are not checked and
        // the partly filled results list is not returned.
        for (BundleRecord bundleRecord : bundleRecords) {
            if (bundleRecord.getStatus() == EventStatus.UNVERIFIED) {
                verifyCreation(bundleRecord, results);
            }

            List<PromotionRecord> promotionRecords =
                    promotionRecordService.getPromotionRecordsByStatus(bundleRecord.getBundleId(), EventStatus.UNVERIFIED);

            for (PromotionRecord promotionRecord : promotionRecords) {
                verifyPromotion(promotionRecord, bundleRecord, results);
            }
        }
    }

    /**
     * This method is public, so it can be called alone with a caller's list to append to; the
     * owning bundle is looked up separately for each promotion.
     */
    public void verifyAllUnverifiedPromotions(@NonNull List<BundleVerificationResult> results) {
        List<PromotionRecord> promotionRecords =
                promotionRecordService.getPromotionRecordsByStatus(EventStatus.UNVERIFIED);

        for (PromotionRecord promotionRecord : promotionRecords) {
            Optional<BundleRecord> bundleRecord = recordService.getBundleRecordOptional(promotionRecord.getBundleId())
                    .filter(record -> permissionValidator.isBundleReadPermitted(record.getBundleRepo(), record.getBundleName(), BundleProjectUtils.extractProjectKey(record.getBundleRepo())));
            // A promotion whose bundle is missing or not readable by the caller is skipped and
            // adds nothing to results.
            if (bundleRecord.isEmpty()) {
                continue;
            }

            verifyPromotion(promotionRecord, bundleRecord.get(), results);
        }
    }

    private void verifyCreation(@NonNull BundleRecord bundleRecord,
                                @NonNull List<BundleVerificationResult> results) {
        // Creation evidence is the manifest path built from repository, name and version, checked
        // through verifyBundleEvidence, while promotions use verifySignature.
        String evidencePath = BundlePathUtils.buildManifestPath(bundleRecord.getBundleRepo(), bundleRecord.getBundleName(), bundleRecord.getBundleVersion());
        VerificationResult result = evidenceVerificationService.verifyBundleEvidence(evidencePath);

        // The status is written before the result is built, so the reported status matches the
        // stored one: COMPLETED after success, otherwise UNVERIFIED.
        EventStatus updatedStatus = updateCreationStatusOrThrow(bundleRecord, result);
        BundleVerificationResult bundleVerificationResponse = BundleVerificationResult.builder()
                .releaseBundleName(bundleRecord.getBundleName())
                .releaseBundleVersion(bundleRecord.getBundleVersion())
                .create(BundleDateTimeUtils.formatIsoDateTime(bundleRecord.getCreatedAt()))
                .entityType(BUNDLE_CREATION)
                .repositoryKey(bundleRecord.getBundleRepo())
                .status(updatedStatus.name())
                .build();
        results.add(bundleVerificationResponse);
    }

    private void verifyPromotion(@NonNull PromotionRecord promotionRecord,
                                 @NonNull BundleRecord bundleRecord,
                                 @NonNull List<BundleVerificationResult> results) {
        // The promotion evidence path adds the promotion's creation time to the bundle's
        // repository, name and version.
        String evidencePath = BundlePathUtils.buildPromotionEvidencePath(bundleRecord.getBundleRepo(), bundleRecord.getBundleName(),
                bundleRecord.getBundleVersion(), promotionRecord.getCreatedAt());
        VerificationResult result = evidenceVerificationService.verifySignature(evidencePath);

        EventStatus updatedStatus = updatePromotionStatusOrThrow(promotionRecord, result);
        // Unlike creation results, promotion results carry the promotion stage as environment, and
        // their time is the promotion's creation time, not the bundle's.
        BundleVerificationResult bundleVerificationResponse = BundleVerificationResult.builder()
                .releaseBundleName(bundleRecord.getBundleName())
                .releaseBundleVersion(bundleRecord.getBundleVersion())
                .create(BundleDateTimeUtils.formatIsoDateTime(promotionRecord.getCreatedAt()))
                .entityType(BUNDLE_PROMOTION)
                .repositoryKey(bundleRecord.getBundleRepo())
                .status(updatedStatus.name())
                .environment(promotionRecord.getStage())
                .build();
        results.add(bundleVerificationResponse);
    }

    private EventStatus updatePromotionStatusOrThrow(@NonNull PromotionRecord promotionRecord,
                                                         VerificationResult result) {
        // The switch covers all three result states: SUCCESS writes COMPLETED using the
        // promotion's own type, FAILURE throws, and UNVERIFIED leaves the record unchanged so it
        // is selected again on a later run.
        final EventStatus status = switch (result.status()) {
            case SUCCESS -> {
                promotionRecordService.updatePromotionStatus(promotionRecord.getPromotionId(), EventStatus.COMPLETED, promotionRecord.getType());
                yield EventStatus.COMPLETED;
            }
            case FAILURE -> throw exception(result);
            case UNVERIFIED -> EventStatus.UNVERIFIED;
        };
        return status;
    }

    private EventStatus updateCreationStatusOrThrow(@NonNull BundleRecord bundleRecord, VerificationResult result) {
        EventStatus status = switch (result.status()) {
            case SUCCESS -> {
                // A successful creation check is recorded under the CREATION audit subject type.
                recordService.updateBundleRecord(bundleRecord.getBundleId(), EventStatus.COMPLETED, AuditSubjectType.CREATION);
                yield EventStatus.COMPLETED;
            }
            case FAILURE -> throw exception(result);
            case UNVERIFIED -> EventStatus.UNVERIFIED;
        };
        return status;
    }

    private static BundleException exception(VerificationResult result) {
        // The failure cause is thrown as is; a FAILURE result with no cause ends in a
        // NullPointerException instead.
        return Objects.requireNonNull(result.cause());
    }
}
