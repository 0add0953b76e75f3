/*
 * Carries out one environment promotion of a release bundle inside a transaction. createTx takes
 * one of three paths: a rollback path that only copies artifacts and marks completion; a deferral
 * path while the Xray scan is incomplete; or the full path. The full path copies artifacts, may
 * re-copy evidence-bearing lead artifacts from the last stage, deletes the previous stage's
 * artifacts on MOVE, then builds and signs the manifest and records completion, events and
 * metrics. handleCreateTxFailure takes the same inputs plus the thrown exception and records,
 * publishes and measures the failure instead. Promotion status and Xray retrieval state live in
 * the promotion record service, which every path updates.
 */
package com.jalrenor.bh.command.promotion.base;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.error.BundleInternalServerException;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.command.promotion.BundleDeleteMovedArtifactsCommand;
import com.jalrenor.bh.context.request.promotion.PromotionBaseContext;
import com.jalrenor.bh.context.request.promotion.PromotionCreateContext;
import com.jalrenor.bh.context.request.promotion.options.PromotionOperationType;
import com.jalrenor.bh.dao.record.AuditRecord;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.dao.record.PromotionArtifactRecord;
import com.jalrenor.bh.dao.record.PromotionRecord;
import com.jalrenor.bh.metrics.BundleMetricsRegistry;
import com.jalrenor.bh.metrics.backoffice.BundleBackofficeMetricLogger;
import com.jalrenor.bh.model.bundle.BundleArtifact;
import com.jalrenor.bh.model.bundle.BundleArtifactProperty;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.status.PromotionXrayRetrievalStatus;
import com.jalrenor.bh.model.enums.type.PromotionType;
import com.jalrenor.bh.model.manifest.PromotionManifest;
import com.jalrenor.bh.resource.model.request.promotion.CreatePromotionRequest;
import com.jalrenor.bh.service.BundlePromotionService;
import com.jalrenor.bh.service.BundlePropertiesService;
import com.jalrenor.bh.service.dao.BundlePromotionArtifactRecordService;
import com.jalrenor.bh.service.dao.BundlePromotionRecordService;
import com.jalrenor.bh.service.manifest.BundlePromotionManifestService;
import com.jalrenor.bh.service.webhook.BundleEventPublisherService;
import com.jalrenor.bh.service.xray.BundleSecurityStatus;
import com.jalrenor.bh.service.xray.model.SecurityType;
import com.jalrenor.bh.service.xray.model.XrayStatus;
import com.jalrenor.bh.util.BundleLoggingUtils;
import com.jalrenor.bh.util.BundleProjectUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds no mutable state; all collaborators are final fields filled by the Lombok-generated
 * constructor.
 */
@Slf4j
@RequiredArgsConstructor
public class BundleCreatePromotionTxCommand {
    private final BundleDeleteMovedArtifactsCommand deleteMovedArtifactsCommand;
    private final BundlePromotionService promotionService;
    private final BundlePropertiesService propertiesService;
    private final BundleEventPublisherService eventPublisherService;
    private final BundlePromotionRecordService promotionRecordService;
    private final BundlePromotionManifestService promotionManifestService;
    private final BundleBackofficeMetricLogger bundleMetricLogger;
    private final BundleMetricsRegistry bundleMetricsRegistry;
    private final BundlePromotionArtifactRecordService promotionArtifactRecordService;
    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;

    /**
     * Runs under a Spring transaction, so record updates made through participating services
     * commit or roll back together with the rest of the method.
     */
    @Transactional
    public void createTx(
            @NonNull PromotionCreateContext ctx,
            @NonNull CreatePromotionRequest request,
            @NonNull BundleRecord bundleRecord,
            @NonNull List<BundleArtifact> sourceArtifacts,
            @NonNull Map<String, List<String>> stageRepos,
            @NonNull Long promotionId,
            @NonNull String createdBy,
            @NonNull BundleSecurityStatus securityStatus)
            throws BundleException {
        // The target stage name feeds the target mapping, the log lines, the previous-stage check
        // and the published events.
        String stage = request.getStage();

        // Rollback promotion is handled before the Xray status check
        if (ctx.isRollbackPromotion()) {
            // Rollback skips the previous-promotion lookup, the MOVE deletion, the manifest, the
            // events and the metrics, and records completion with a null event message.
            promoteBundleArtifacts(ctx, request, sourceArtifacts, stageRepos, promotionId, stage);
            promotionRecordService.updatePromotionCompletedWithContext(
                    ctx, request, promotionId, null, PromotionType.ENVIRONMENT);
            return;
        }

        // Taken after the rollback branch, so only regular promotions are timed by
        // reportBundlePromoted.
        long started = System.nanoTime();

        // Promotion cannot proceed while the Xray status is incomplete
        if (isIncompleteXrayStatus(securityStatus)) {
            // The promotion is marked as scanning with retrieval status PENDING_RETRIEVAL and
            // nothing is copied; the early return leaves the record for a later attempt.
            promotionRecordService.updatePromotionScanning(ctx, request, promotionId, createdBy);
            promotionRecordService.updatePromotionXrayRetrievalStatus(
                    promotionId, PromotionXrayRetrievalStatus.PENDING_RETRIEVAL);
            log.info(
                    "Promotion to {} is pending Xray scan for {}; will attempt again later ...",
                    stage,
                    ctx.getNameAndVersion());
            return;
        }
        log.info(
                "Promoting release bundle {} to {} using {}",
                ctx.getNameAndVersion(),
                stage,
                ctx.getOperationType());

        // Complete the first phase (scan by xray)
        updatePromotionStatusToProcessingIfNeeded(promotionId);

        // 1. copy artifacts to stage repos
        var bundleArtifactsToRepoPaths = Map.<BundleArtifact, Set<String>>of();
        // Only earlier COPY or MOVE promotions count; this single lookup is shared by the
        // last-stage re-copy and the MOVE deletion below.
        Optional<PromotionRecord> previousCompletedPromotion =
                promotionRecordService.getPromotionLastRecord(
                        ctx, PromotionOperationType.COPY, PromotionOperationType.MOVE);
        // KEEP leaves artifacts where they are, so neither this promotion's copy nor the
        // last-stage re-copy runs.
        if (ctx.getOperationType() != PromotionOperationType.KEEP) {
            bundleArtifactsToRepoPaths = promoteBundleArtifacts(ctx, request, sourceArtifacts, stageRepos, promotionId, stage);

            // Runs after this promotion's own copy; it does nothing when there is no earlier COPY
            // or MOVE promotion.
            previousCompletedPromotion.ifPresent(
                    previousPromotion -> promoteFromLastStage(ctx, stageRepos, stage, previousPromotion));
        }

        // 2. remove previously promoted artifacts after the copy
        if (ctx.getOperationType() == PromotionOperationType.MOVE) {
            // Deletion follows both copies because the last-stage re-copy reads from the previous
            // promotion's repository paths; a MOVE with no earlier COPY or MOVE promotion deletes
            // nothing.
            previousCompletedPromotion.ifPresent(
                    previousPromotion -> removePreviouslyPromotedArtifacts(ctx, previousPromotion));
        }

        // 3. create, sign and store the promotion manifest
        PromotionManifest manifest = promotionManifestService.buildPromotionManifest(
                ctx, request, bundleArtifactsToRepoPaths, createdBy);
        // Only the manifest's statement is signed and stored.
        promotionManifestService.signAndStorePromotionManifest(ctx, manifest.getStatement());

        // 4. report metric and update progress
        String eventMessage = getCompletedEventMessage(securityStatus).orElse(null);
        promotionRecordService.updatePromotionCompletedWithContext(
                ctx, request, promotionId, eventMessage, PromotionType.ENVIRONMENT);
        // Runs after completion is recorded, so the retrieval status reflects the status used for
        // this promotion.
        updatePromotionXrayRetrievalStatusIfNeeded(promotionId, securityStatus);
        eventPublisherService.publishPromotionCompletedEvent(ctx, stage);
        bundleMetricsRegistry.reportBundlePromoted(started, ctx);

        // For KEEP this set is empty, so the metric reports success with no promoted artifacts.
        Set<BundleArtifact> promotedArtifacts = bundleArtifactsToRepoPaths.keySet();
        bundleMetricLogger.logPromotionMetrics(
                bundleRecord, ctx, stage, stageRepos, securityStatus, "success", promotedArtifacts);
    }

    /**
     * Records a createTx failure: the log gets the internal message of a BundleException, or the
     * plain message otherwise, while the stored record and the published event get only the public
     * message.
     */
    public void handleCreateTxFailure(
            @NonNull PromotionCreateContext ctx,
            @NonNull CreatePromotionRequest request,
            @NonNull BundleRecord bundleRecord,
            @NonNull Map<String, List<String>> envRepos,
            @NonNull Long promotionId,
            @NonNull BundleSecurityStatus securityStatus,
            @NonNull Exception e) {
        String stage = request.getStage();
        String logMsg = e instanceof BundleException be ? be.getInternalMessage() : e.getMessage();
        log.warn(
                "Promotion to {} failed for {} with promotion id {}: {}",
                stage,
                ctx.getNameAndVersion(),
                promotionId,
                logMsg);
        var message = BundleLoggingUtils.getPublicErrorMessage(e);
        promotionRecordService.updatePromotionStatusTx(
                promotionId, EventStatus.FAILED, message, PromotionType.ENVIRONMENT);
        eventPublisherService.publishPromotionFailedEvent(ctx, stage, message);
        // Reported with an empty artifact set because no promotion result is available after a
        // failure.
        bundleMetricLogger.logPromotionMetrics(
                bundleRecord, ctx, stage, envRepos, securityStatus, "failed", Set.of());
    }

    /**
     * Re-copies from the last stage only when the context asks for it and that stage differs from
     * the target, which keeps a stage from being copied onto itself.
     */
    private void promoteFromLastStage(
            @NonNull PromotionCreateContext ctx,
            @NonNull Map<String, List<String>> stageRepos,
            @NonNull String stage,
            @NonNull PromotionRecord previousPromotion) {
        if (ctx.isPromoteFromLatestStage() && !previousPromotion.getStage().equals(stage)) {
            promoteArtifactsFromLastStage(stageRepos, previousPromotion);
        }
    }

    /**
     * Maps source artifacts to target paths and checks target permissions before promoteArtifacts
     * runs. It then adds the request's extra properties to every promoted artifact and tags
     * artifacts that already existed at a target. It returns the artifact-to-paths map that the
     * manifest and the metrics use.
     */
    @NonNull
    private Map<BundleArtifact, Set<String>> promoteBundleArtifacts(
            @NonNull PromotionCreateContext ctx,
            @NonNull CreatePromotionRequest request,
            @NonNull List<BundleArtifact> sourceArtifacts,
            @NonNull Map<String, List<String>> stageRepos,
            @NonNull Long promotionId,
            @NonNull String stage) {
        var artifactsToPromote =
                promotionService.mapSourceArtifactsToPromotionTargets(
                        sourceArtifacts, stageRepos, request, ctx.isRollbackPromotion());
        Map<BundleArtifact, Set<String>> bundleArtifactsToPromote =
                artifactsToPromote.bundleArtifactsToPromote();
        promotionService.validateTargetArtifactsPermissions(bundleArtifactsToPromote);
        int artifactsCount = bundleArtifactsToPromote.size();
        promotionService.promoteArtifacts(ctx, promotionId, bundleArtifactsToPromote);
        propertiesService.addBundleProperties(
                bundleArtifactsToPromote, request.getArtifactAdditionalProperties());

        Map<BundleArtifact, Set<String>> artifactsToOverwrite =
                artifactsToPromote.bundleArtifactsToOverwrite();
        if (!artifactsToOverwrite.isEmpty()) {
            // Counted once per promotion, however many artifacts were overwritten.
            bundleMetricsRegistry.reportOverwrite();
            updateOverwritePropertiesIfNeed(ctx, artifactsToOverwrite);
        }
        log.info(
                "Copied {} artifacts to stage: {} for RB: {}, promotion id: {}",
                artifactsCount,
                stage,
                ctx.getNameAndVersion(),
                promotionId);

        return bundleArtifactsToPromote;
    }

    private void updateOverwritePropertiesIfNeed(
            @NonNull PromotionCreateContext ctx,
            @NonNull Map<BundleArtifact, Set<String>> artifactsToOverwrite) {
        // Builds the overwrittenBy value as project/name:version; for normalized project key p1,
        // bundle app and version 1.0 it is "p1/app:1.0".
        String overwrittenBy =
                "%s/%s:%s"
                        .formatted(
                                BundleProjectUtils.getProjectKeyNormalized(ctx.getProjectKey()),
                                ctx.getReleaseBundleName(),
                                ctx.getReleaseBundleVersion());
        List<BundleArtifactProperty> bundleArtifactProperties =
                List.of(
                        BundleArtifactProperty.from(
                                "promotion.overwrittenBy", List.of(overwrittenBy)));
        // Only artifacts in the overwrite map get the promotion.overwrittenBy property, alongside
        // the additional properties set earlier.
        propertiesService.addBundleProperties(artifactsToOverwrite, bundleArtifactProperties);
    }

    /**
     * Non-Xray security types never block a promotion. For Xray, a status string that is null or
     * not a constant name makes valueOf throw instead of returning false.
     */
    private boolean isIncompleteXrayStatus(@NonNull BundleSecurityStatus securityStatus) {
        if (securityStatus.getType() != SecurityType.XRAY) return false;
        XrayStatus status = XrayStatus.valueOf(securityStatus.getStatus());
        return status == XrayStatus.IN_PROGRESS || status == XrayStatus.NOT_INDEXED;
    }

    private void updatePromotionStatusToProcessingIfNeeded(@NonNull Long promotionId)
            throws BundleException {
        // Reads the stored record, because the status may have been set by an earlier deferred
        // attempt rather than by this call.
        PromotionRecord promotionRecord = promotionRecordService.getPromotionRecord(promotionId);
        if (promotionRecord.getStatus() == EventStatus.SCANNING) {
            promotionRecordService.updatePromotionStatusTx(
                    promotionId, EventStatus.STARTED, promotionRecord.getType());
        }
    }

    /**
     * A non-empty Xray status is recorded as RECEIVED; a null or empty one is recorded as
     * NOT_APPLICABLE; non-Xray types leave the retrieval status unchanged.
     */
    private void updatePromotionXrayRetrievalStatusIfNeeded(
            @NonNull Long promotionId, @NonNull BundleSecurityStatus securityStatus) {
        if (securityStatus.getType() != SecurityType.XRAY) return;
        if (StringUtils.isNotEmpty(securityStatus.getStatus())) {
            promotionRecordService.updatePromotionXrayRetrievalStatus(
                    promotionId, PromotionXrayRetrievalStatus.RECEIVED);
        } else {
            promotionRecordService.updatePromotionXrayRetrievalStatus(
                    promotionId, PromotionXrayRetrievalStatus.NOT_APPLICABLE);
        }
    }

    @NonNull
    private Optional<String> getCompletedEventMessage(@NonNull BundleSecurityStatus securityStatus) {
        if (securityStatus.getType() != SecurityType.XRAY) return Optional.empty();
        XrayStatus xrayStatus = XrayStatus.valueOf(securityStatus.getStatus());
        return xrayStatus == XrayStatus.ALLOWED
                ? Optional.of("Passed Xray validation")
                : Optional.empty();
    }

    private void removePreviouslyPromotedArtifacts(
            @NonNull PromotionCreateContext ctx,
            @NonNull PromotionRecord previousPromotionForDeletion) {
        // The delete context uses the previous promotion's creation time, so the delete command
        // works on that promotion rather than the current one.
        var deleteCtx = createDeleteContext(ctx, previousPromotionForDeletion);
        Map<String, Object> auditContext = getLastPromotionAuditContext(previousPromotionForDeletion);
        deleteMovedArtifactsCommand.delete(deleteCtx, previousPromotionForDeletion, auditContext);
    }

    @NonNull
    private Map<String, Object> getLastPromotionAuditContext(@NonNull PromotionRecord lastPromotion) {
        long bundleId = lastPromotion.getBundleId();
        String promotionId = Long.toString(lastPromotion.getPromotionId());
        return promotionRecordService.getPromotionAuditRecords(bundleId).stream()
                .filter(audit -> audit.getSubjectReference().equals(promotionId))
                .findFirst()
                .map(AuditRecord::getContext)
                .map(LinkedHashMap::new)
                .orElseThrow(() -> new BundleInternalServerException(
                        "Failed to retrieve last promotion audit"));
    }

    @NonNull
    private static PromotionBaseContext createDeleteContext(
            @NonNull PromotionCreateContext ctx,
            @NonNull PromotionRecord promotionRecord) {
        // Name, version and repository key come from the current context; only the creation time
        // comes from the previous promotion record.
        return PromotionBaseContext.builder()
                .releaseBundleName(ctx.getReleaseBundleName())
                .releaseBundleVersion(ctx.getReleaseBundleVersion())
                .repositoryKey(ctx.getRepositoryKey())
                .createdMillis(promotionRecord.getCreatedAt())
                .build();
    }

    /**
     * Copies each lead artifact of the last promotion that has evidence into every repository
     * configured for its package type, keeping its path below the repository key. For example,
     * "qa-local/app/1.0/a.jar" with target repository "prod-local" goes to
     * "prod-local/app/1.0/a.jar". Lead artifacts without evidence are not copied.
     */
    private void promoteArtifactsFromLastStage(
            @NonNull Map<String, List<String>> packageTypesToRepoKeys,
            @NonNull PromotionRecord lastPromotion) {
        List<PromotionArtifactRecord> leadArtifacts =
                promotionArtifactRecordService.getLeadArtifactsByPromotionId(
                        lastPromotion.getPromotionId());

        leadArtifacts.stream()
                .filter(
                        leadArtifact ->
                                bridgeToArtifactory.hasEvidence(
                                        leadArtifact.getRepositoryPath(),
                                        leadArtifact.getBinarySha256()))
                .forEach(
                        leadArtifact -> {
                            String sourceRepositoryPath = leadArtifact.getRepositoryPath();
                            // A package type with no configured repositories gets an empty list,
                            // so its lead artifact is not copied anywhere.
                            List<String> targetRepoKeys =
                                    packageTypesToRepoKeys.getOrDefault(
                                            leadArtifact.getPackageType(), List.of());

                            String relativePath = extractRelativePath(sourceRepositoryPath);

                            targetRepoKeys.forEach(
                                    targetRepoKey -> {
                                        String targetRepositoryPath =
                                                targetRepoKey + "/" + relativePath;
                                        // A target path equal to the source is skipped, which
                                        // keeps a file from being copied onto itself.
                                        if (!sourceRepositoryPath.equals(targetRepositoryPath)) {
                                            bridgeToArtifactory.copyFile(
                                                    sourceRepositoryPath,
                                                    targetRepositoryPath,
                                                    true);
                                        }
                                    });
                        });
    }

    @NonNull
    private static String extractRelativePath(@NonNull String repositoryPath) {
        // Drops everything up to the first slash, so "repo/a/b.jar" becomes "a/b.jar"; a path with
        // no slash is returned unchanged.
        int firstSlashIndex = repositoryPath.indexOf('/');
        return firstSlashIndex >= 0
                ? repositoryPath.substring(firstSlashIndex + 1)
                : repositoryPath;
    }
}
