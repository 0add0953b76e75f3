/*
 * Promotes a release bundle's manifest artifacts into target repositories inside one Spring
 * transaction. The steps run in order: path mappings turn the artifacts into target repository
 * paths, permissions on those targets are checked, then the artifacts are promoted, bundle
 * properties are added and the promotion record is marked COMPLETED. After that, either the
 * received-bundle record is written or, when a close-transaction request is present, a RECEIVED
 * audit event is appended. Any runtime failure marks the promotion FAILED with a public error
 * message and is rethrown.
 */
package com.jalrenor.bh.command.promotion.base;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.promotion.PromotionCreateContext;
import com.jalrenor.bh.metrics.BundleMetricsRegistry;
import com.jalrenor.bh.model.bundle.BundleArtifact;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;
import com.jalrenor.bh.model.enums.type.PromotionType;
import com.jalrenor.bh.model.manifest.BundleManifest;
import com.jalrenor.bh.resource.model.request.distribution.BundleCloseTransactionRequest;
import com.jalrenor.bh.service.BundleAuditService;
import com.jalrenor.bh.service.BundlePromotionService;
import com.jalrenor.bh.service.BundlePropertiesService;
import com.jalrenor.bh.service.dao.BundlePromotionRecordService;
import com.jalrenor.bh.service.received.BundleReceivedService;
import com.jalrenor.bh.util.BundleAuthUtils;
import com.jalrenor.bh.util.BundleJsonUtils;
import com.jalrenor.bh.util.BundleLoggingUtils;

import jakarta.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
@Slf4j
public class BundleCreateTargetsPromotionTxCommand {
    private final BundlePromotionService bundlePromotionService;
    private final BundlePromotionRecordService bundlePromotionRecordService;
    private final BundlePropertiesService bundlePropertiesService;
    private final BundleMetricsRegistry bundleMetricsRegistry;
    private final BundleReceivedService bundleReceivedService;
    private final BundleAuditService bundleAuditService;

    /**
     * Permissions are validated on the whole mapping before anything is promoted, so a denied
     * target stops the run before any artifact is written; the COMPLETED status set early is
     * overwritten with FAILED by handleError if a later step throws.
     */
    @Transactional
    public void createTargetsTx(@NonNull PromotionCreateContext ctx, @NonNull String environment, @NonNull BundleManifest manifest,
                                @NonNull Map<String, Map<String, String>> mappings, long promotionId, long bundleId,
                                @Nullable BundleCloseTransactionRequest closeRequest) throws BundleException {
        // Start time in nanoseconds, handed to the metrics registry so it can report the
        // promotion's duration; metrics are reported only on success.
        long started = System.nanoTime();

        try {
            // One source artifact can map to several target paths, so each artifact carries a set
            // of repository paths; this single map feeds the permission check, the promotion and
            // the property step.
            Map<BundleArtifact, Set<String>> bundleItemsToRepoPaths = bundlePromotionService.mapSourceArtifactsToPromotionTargetsByPathMapping(manifest, mappings);
            bundlePromotionService.validateTargetArtifactsPermissions(bundleItemsToRepoPaths);
            bundlePromotionService.promoteArtifacts(ctx, promotionId, bundleItemsToRepoPaths);
            bundlePropertiesService.addBundleProperties(bundleItemsToRepoPaths, List.of());
            bundlePromotionRecordService.updatePromotionStatus(promotionId, EventStatus.COMPLETED, PromotionType.TARGETS);

            // Received record is only kept when not using the RBV2 default repo
            if (!ctx.isUseRbv2DefaultRepo()) {
                populateReceivedTable(bundleId, promotionId, ctx, manifest);
            }

            // With the default repo flag set the received table is skipped, and only a non-null
            // close request yields an audit event; without the flag no audit is written even if a
            // request is given.
            if (closeRequest != null && ctx.isUseRbv2DefaultRepo()) {
                insertReceivedAuditEvent(bundleId, closeRequest);
            }

            bundleMetricsRegistry.reportBundlePromotedByPathMapping(started, ctx);
        } catch (RuntimeException e) {
            handleError(ctx, promotionId, e, environment);
            // Rethrowing lets Spring roll back the transaction, which it does by default for
            // runtime exceptions, and lets the caller see the failure after the record has been
            // marked FAILED.
            throw e;
        }
    }

    /**
     * Inserts a received record the first time a bundle arrives; on later promotions of the same
     * bundle id it only repoints the existing record at the newest promotion id.
     */
    private void populateReceivedTable(long bundleId, long promotionId, @NonNull PromotionCreateContext ctx,
                                       @NonNull BundleManifest manifest) {
        if (bundleReceivedService.getReceivedBundleById(bundleId).isEmpty()) {
            bundleReceivedService.insertReceivedBundleRecord(bundleId, ctx.getRepositoryKey(), ctx.getReleaseBundleName(),
                    ctx.getReleaseBundleVersion(), manifest.getArtifacts(), ctx.getCreatedMillis(), promotionId);
        } else {
            bundleReceivedService.updateReceivedBundlePromotionId(bundleId, promotionId);
        }
    }

    /**
     * The subject reference is the bundle id as a string, and the timestamp is wall-clock millis,
     * not the nanoTime used for metrics; a missing context is stored as null.
     */
    private void insertReceivedAuditEvent(long bundleId, @NonNull BundleCloseTransactionRequest request) {
        Optional<String> context = buildReceivedEventContext(request);
        bundleAuditService.appendAuditRecord(bundleId, EventStatus.COMPLETED, AuditSubjectType.RECEIVED,
                String.valueOf(bundleId), System.currentTimeMillis(), BundleAuthUtils.getCurrentUsername(),
                context.orElse(null), null, null);
        log.info("Inserted RECEIVED audit event for bundle {}/{}",
                request.getReleaseBundleName(), request.getReleaseBundleVersion());
    }

    @NonNull
    private static Optional<String> buildReceivedEventContext(@NonNull BundleCloseTransactionRequest request) {
        // LinkedHashMap keeps insertion order, so the JSON keys always appear in the order below;
        // for example, with only distributedBy and sourceTag set the result holds just
        // distributed_by then source_tag.
        Map<String, Object> contextMap = new LinkedHashMap<>();
        putIfPresent(contextMap, "distributed_by", request.getDistributedBy());
        putIfPresent(contextMap, "source_artifactory_name", request.getSourceArtifactoryName());
        putIfPresent(contextMap, "source_created", request.getSourceCreated());
        putIfPresent(contextMap, "source_project_key", request.getSourceProjectKey());
        putIfPresent(contextMap, "source_tag", request.getSourceTag());

        // An empty map returns empty instead of serialising to an empty JSON object, so the audit
        // record gets a null context.
        if (contextMap.isEmpty()) {
            log.warn("No distribution metadata in close-transaction request for {}/{}; RECEIVED audit will have no context",
                    request.getReleaseBundleName(), request.getReleaseBundleVersion());
            return Optional.empty();
        }

        return Optional.of(BundleJsonUtils.writeJsonSnakeCase(contextMap));
    }

    /**
     * Null values are skipped so absent request fields produce no key at all rather than a JSON
     * null.
     */
    private static void putIfPresent(@NonNull Map<String, Object> map, @NonNull String key, @Nullable Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    private void handleError(@NonNull PromotionCreateContext ctx, long promotionId,
                             @NonNull RuntimeException e, @NonNull String environment) {
        // The internal message goes only to the log, while the stored status message below comes
        // from the public error message.
        String logMsg = e instanceof BundleException be ? be.getInternalMessage() : e.getMessage();
        log.warn("Promotion to {} failed for {}: {}", environment, ctx.getNameAndVersion(), logMsg);

        String message = BundleLoggingUtils.getPublicErrorMessage(e);
        bundlePromotionRecordService.updatePromotionStatusTx(promotionId, EventStatus.FAILED, message, PromotionType.TARGETS);
    }
}
