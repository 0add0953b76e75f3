/*
 * Handles Release Bundle manifest files mirrored from federation members. A creation manifest
 * creates the local bundle record, links it to source builds and stores its artifact records.
 * Promotion and distribution manifests, and their deletions, append audit records to a bundle that
 * already exists. A promotion or distribution manifest that arrives before its bundle record is
 * left alone at first; when the creation manifest is processed, the other files in the bundle
 * version folder are listed and replayed against the new bundle id. The public entry points return
 * the repo paths they actually processed.
 */
package com.jalrenor.bh.service;

import com.google.common.annotations.VisibleForTesting;
import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.consumer.model.BundleFileInfo;
import com.jalrenor.bh.acl.error.BundleNotFoundException;
import com.jalrenor.bh.context.BundleVersionContext;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.context.request.promotion.options.PromotionOperationType;
import com.jalrenor.bh.dao.record.json.audit.AuditPromotionContext;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;
import com.jalrenor.bh.model.manifest.BundleManifest;
import com.jalrenor.bh.model.manifest.model.predicate.LightweightPredicate;
import com.jalrenor.bh.service.dao.BundleArtifactRecordService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.service.manifest.BundleManifestService;
import com.jalrenor.bh.util.BundleDateTimeUtils;
import com.jalrenor.bh.util.BundleEnvelopeUtils;
import com.jalrenor.bh.util.BundleJsonUtils;
import com.jalrenor.bh.util.BundlePathUtils;
import com.jalrenor.bh.util.BundleSignatureUtils;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.ObjLongConsumer;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.security.crypto.signing.dsse.model.Envelope;

@Slf4j
@RequiredArgsConstructor
public class BundleFederationService {

    /**
     * Used only to list the files that sit beside the creation manifest when replaying manifests
     * that arrived early.
     */
    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final BundleAuditService auditService;
    private final BundleBuildService bundleBuildService;
    private final BundleRecordService bundleRecordService;
    private final BundleManifestService bundleManifestService;
    private final BundleDescriptorService bundleDescriptorService;
    private final BundleArtifactRecordService bundleArtifactRecordService;

    @NonNull
    public List<String> processBundleCreation(@NonNull BundleFileInfo currInfo, @NonNull BundleFileInfo originalInfo) {
        // Skips only a re-mirror of an existing item whose path and checksum are unchanged;
        // copies, moves, new items and changed checksums all go on.
        if (shouldSkipCreation(currInfo, originalInfo)) {
            return List.of();
        }
        String repoPath = currInfo.getRepoPath();
        BundleVersionCreateContext ctx = BundleVersionCreateContext.fromRepoPath(repoPath);
        Envelope envelope = bundleManifestService.readBundleManifestEnvelope(ctx);
        BundleManifest manifest = BundleEnvelopeUtils.parseBundleManifest(envelope);
        logCreateReceived(repoPath, manifest.getServiceId(), AuditSubjectType.CREATION);
        // The manifest's creation time is set on the context before createBundleRecord receives
        // that context.
        long createdMillis = BundleDateTimeUtils.getEpochMillis(manifest.getCreated());
        ctx.setCreatedMillis(createdMillis);
        // The returned id links the artifact records and the replayed manifests to this bundle.
        long bundleId = bundleRecordService.createBundleRecord(ctx,
                EventStatus.COMPLETED,
                BundleSignatureUtils.getSigningKeyName(envelope),
                manifest.getServiceId(),
                manifest.getCreatedBy(),
                manifest.getOrigin(),
                manifest.getStatement().getPredicate().getSources(),
                bundleDescriptorService.calculateBundleXraySha256(manifest)
        );
        bundleBuildService.attachBundleToSourceBuilds(ctx, manifest);
        bundleArtifactRecordService.createBundleArtifactRecords(bundleId, manifest);
        // Runs last, after the record exists, so manifests mirrored earlier can now find a bundle
        // id; their paths are returned to the caller.
        return handleEarlyArrivingManifests(ctx, bundleId);
    }

    @NonNull
    public List<String> processBundlePromotion(@NonNull BundleFileInfo currInfo, @NonNull BundleFileInfo originalInfo) {
        if (shouldSkipCreation(currInfo, originalInfo)) {
            return List.of();
        }
        String repoPath = currInfo.getRepoPath();
        // The method reference resolves to the private (String, long) overload, which matches
        // ObjLongConsumer; the result holds repoPath once if the bundle exists, or is empty
        // otherwise.
        return processIfBundleExists(repoPath, this::processBundlePromotion);
    }

    @NonNull
    public List<String> processBundleDistribution(@NonNull String repoPath) {
        return processIfBundleExists(repoPath, this::processBundleDistribution);
    }

    @NonNull
    public List<String> processIfBundleExists(
            @NonNull String repoPath,
            @NonNull ObjLongConsumer<String> operationProcessor
    ) {
        // The OptionalLong stream has zero or one element, so the operation runs at most once. If
        // no bundle record exists yet, nothing runs and the manifest waits for
        // handleEarlyArrivingManifests.
        return getBundleId(repoPath).stream()
                .boxed()
                .map(bundleId -> {
                    operationProcessor.accept(repoPath, bundleId);
                    return repoPath;
                })
                .toList();
    }

    private void processBundlePromotion(@NonNull String repoPath, long bundleId) {
        processBundleOperation(bundleId,
                repoPath,
                AuditSubjectType.PROMOTION,
                this::extractPromotionIdentifier,
                this::promotionEventSummary,
                this::promotionAuditContext
        );
    }

    private void processBundleDistribution(@NonNull String repoPath, long bundleId) {
        processBundleOperation(bundleId,
                repoPath,
                AuditSubjectType.DISTRIBUTION,
                this::extractDistributionIdentifier,
                this::distributionEventSummary,
                predicate -> null
        );
    }

    public void afterDeleteBundleVersion(@NonNull String repoPath) {
        BundleVersionCreateContext ctx = BundleVersionCreateContext.fromRepoPath(repoPath);
        bundleBuildService.detachBundleFromSourceBuilds(ctx);
        bundleRecordService.deleteBundleRecord(ctx);
    }

    public void beforeDeletePromotionManifest(@NonNull String repoPath) {
        // Deleting a promotion reuses getEventMessage, but deleting a distribution passes a null
        // message.
        beforeDeleteManifest(repoPath,
                AuditSubjectType.PROMOTION_DELETE,
                this::extractPromotionIdentifier,
                this::promotionDeleteEventSummary,
                this::getEventMessage
        );
    }

    public void beforeDeleteDistributionManifest(@NonNull String repoPath) {
        beforeDeleteManifest(repoPath,
                AuditSubjectType.REMOTE_DELETE,
                this::extractDistributionIdentifier,
                this::remoteDeleteEventSummary,
                predicate -> null
        );
    }

    /**
     * Unlike processBundleOperation, stamps the audit with the current time instead of the
     * predicate timestamp, and a missing bundle is logged and ignored rather than deferred.
     */
    private void beforeDeleteManifest(
            @NonNull String repoPath,
            @NonNull AuditSubjectType subjectType,
            @NonNull BiFunction<String, LightweightPredicate, String> identifierExtractor,
            @NonNull Function<LightweightPredicate, String> eventSummaryFunc,
            @NonNull Function<LightweightPredicate, String> eventMessageFunc
    ) {
        LightweightPredicate predicate = bundleManifestService.parseLightweightPredicate(repoPath);
        logDeleteReceived(repoPath, predicate.getServiceId(), subjectType);
        String identifier = identifierExtractor.apply(repoPath, predicate);
        String eventSummary = eventSummaryFunc.apply(predicate);
        String eventMessage = eventMessageFunc.apply(predicate);
        // The bundle is looked up only after the identifier, summary and message are computed, so
        // the predicate is parsed even when the audit is then skipped.
        BundleVersionContext ctx = buildVersionContext(repoPath);
        try {
            // Throws BundleNotFoundException when no record exists, which leads to the catch
            // below.
            long bundleId = bundleRecordService.getBundleId(ctx);
            auditService.appendAuditRecord(bundleId,
                    predicate.getServiceId(),
                    EventStatus.COMPLETED,
                    subjectType,
                    getSubjectReference(identifier),
                    Instant.now().toEpochMilli(),
                    predicate.getCreatedBy(),
                    null,
                    eventSummary,
                    eventMessage
            );
        } catch (BundleNotFoundException e) {
            log.info("Skipping Release Bundle audit of deletion for the manifest: {}", repoPath);
        }
    }

    /**
     * Shared by the promotion and distribution paths; the three functions supply the parts that
     * differ, and the audit time comes from the predicate's own timestamp.
     */
    @VisibleForTesting
    void processBundleOperation(
            long bundleId,
            @NonNull String repoPath,
            @NonNull AuditSubjectType subjectType,
            @NonNull BiFunction<String, LightweightPredicate, String> identifierExtractor,
            @NonNull Function<LightweightPredicate, String> eventSummaryFunc,
            @NonNull Function<LightweightPredicate, String> eventContextFunc
    ) {
        LightweightPredicate predicate = bundleManifestService.parseLightweightPredicate(repoPath);
        logCreateReceived(repoPath, predicate.getServiceId(), subjectType);
        String eventSummary = eventSummaryFunc.apply(predicate);
        String eventContext = eventContextFunc.apply(predicate);
        String eventMessage = getEventMessage(predicate);
        long createdAt = BundleDateTimeUtils.getEpochMillis(predicate.getTimestamp());
        String identifier = identifierExtractor.apply(repoPath, predicate);
        String subjectReference = getSubjectReference(identifier);
        auditService.appendAuditRecord(bundleId,
                predicate.getServiceId(),
                EventStatus.COMPLETED,
                subjectType,
                subjectReference,
                createdAt,
                predicate.getCreatedBy(),
                eventContext,
                eventSummary,
                eventMessage
        );
    }

    @NonNull
    private BundleVersionContext buildVersionContext(@NonNull String repoPath) {
        return BundleVersionBaseContext.fromRepoPath(repoPath);
    }

    /**
     * Returns null when the target has no environment key, which string concatenation turns into
     * "null" in the summary.
     */
    private String getEnvironment(@NonNull LightweightPredicate predicate) {
        return (String) predicate.getTarget().get("environment");
    }

    @NonNull
    private String promotionEventSummary(@NonNull LightweightPredicate predicate) {
        return "Promoted to " + getEnvironment(predicate) + " on Remote JPD";
    }

    @NonNull
    private String distributionEventSummary(@NonNull LightweightPredicate predicate) {
        return "Distributed to " + getEdgeId(predicate) + " from Remote JPD";
    }

    @NonNull
    private String promotionAuditContext(@NonNull LightweightPredicate predicate) {
        AuditPromotionContext context = buildAuditPromotionContext(predicate);
        return BundleJsonUtils.writeJsonSnakeCase(context);
    }

    @NonNull
    private AuditPromotionContext buildAuditPromotionContext(@NonNull LightweightPredicate predicate) {
        // A predicate with no operation type is recorded as COPY.
        return AuditPromotionContext.builder()
                .environment((String) predicate.getTarget().get("environment"))
                .operationType(Optional.ofNullable(predicate.getOperationType()).orElse(PromotionOperationType.COPY))
                .build();
    }

    /**
     * The target's name wins over its url whenever the name key is present, even if its value is
     * null; for example {url: u, name: "edge1"} gives "edge1".
     */
    private String getEdgeId(@NonNull LightweightPredicate predicate) {
        Map<String, Object> target = predicate.getTarget();
        String edgeId = (String) target.get("url");
        if (target.containsKey("name")) {
            edgeId = (String) target.get("name");
        }
        return edgeId;
    }

    @NonNull
    private String getEventMessage(@NonNull LightweightPredicate predicate) {
        String prefix = "Remote JPD";
        return Optional.ofNullable(predicate.getBaseUrl())
                .filter(StringUtils::isNotBlank)
                .map(baseUrl -> prefix + " Base URL: " + baseUrl)
                .orElse(prefix + " Service Id: " + predicate.getServiceId());
    }

    @NonNull
    private String getSubjectReference(@NonNull String identifier) {
        // Every federation audit reference gets this prefix, which isFederatedSubjectReference
        // checks for.
        return "FED-" + identifier;
    }

    public static boolean isFederatedSubjectReference(@NonNull String subjectReference) {
        return subjectReference.startsWith("FED-");
    }

    private static void logCreateReceived(
            @NonNull String repoPath,
            @NonNull String serviceId,
            @NonNull AuditSubjectType subjectType
    ) {
        log.info("Manifest creation event was received for {} from a federation member with service Id {}: {}",
                subjectType,
                serviceId,
                repoPath
        );
    }

    private static void logDeleteReceived(
            @NonNull String repoPath,
            @NonNull String serviceId,
            @NonNull AuditSubjectType subjectType
    ) {
        log.info("Manifest file deletion event was received for {} from a federation member with service Id {}: {}",
                subjectType,
                serviceId,
                repoPath
        );
    }

    /**
     * Builds the "repo/name/version" folder path whose children are listed when replaying early
     * manifests.
     */
    @NonNull
    private String getRepoNameVersionPath(@NonNull BundleVersionContext ctx) {
        return ctx.getRepositoryKey()
                + "/"
                + ctx.getReleaseBundleName()
                + "/"
                + ctx.getReleaseBundleVersion();
    }

    @NonNull
    private OptionalLong getBundleId(@NonNull String repoPath) {
        BundleVersionContext ctx = buildVersionContext(repoPath);
        OptionalLong bundleId = bundleRecordService.getBundleIdOptional(ctx);
        if (bundleId.isEmpty()) {
            log.info("Mirrored manifest arrived before release bundle was created: {}", repoPath);
        }
        return bundleId;
    }

    @NonNull
    private List<String> handleEarlyArrivingManifests(@NonNull BundleVersionCreateContext ctx, long bundleId) {
        // The creation manifest itself is excluded. Every other child path is returned whether or
        // not it matched a promotion or distribution pattern.
        return bridgeToArtifactory.getChildFileInfos(getRepoNameVersionPath(ctx)).stream()
                .filter(fileInfo -> !"release-bundle.json.evd".equals(fileInfo.getName()))
                .map(evdFileInfo -> handleEarlyArrivingManifest(bundleId, evdFileInfo))
                .toList();
    }

    @NonNull
    private String handleEarlyArrivingManifest(long bundleId, @NonNull BundleFileInfo evdFileInfo) {
        String path = evdFileInfo.getRepoPath();
        log.info("Handling early arriving manifest file after its Release Bundle has been created: {}", path);
        // Files that match neither pattern are logged and returned but not processed.
        if (BundlePathUtils.PROMOTION_MANIFEST_FILE_NAME_PATTERN.matcher(path).matches()) {
            processBundlePromotion(path, bundleId);
        } else if (BundlePathUtils.DISTRIBUTION_MANIFEST_FILE_NAME_PATTERN.matcher(path).matches()) {
            processBundleDistribution(path, bundleId);
        }
        return path;
    }

    @NonNull
    private String remoteDeleteEventSummary(@NonNull LightweightPredicate predicate) {
        return "Deleted distribution to " + getEdgeId(predicate) + " from Remote JPD";
    }

    @NonNull
    private String promotionDeleteEventSummary(@NonNull LightweightPredicate predicate) {
        return "Deleted promotion to " + getEnvironment(predicate) + " on Remote JPD";
    }

    /**
     * Identifier is "<edgeServiceId>-<epochMillis>", for example "edge1-1000" for service id edge1
     * and timestamp 1000 ms.
     */
    private String extractDistributionIdentifier(
            @NonNull String repoPath,
            @NonNull LightweightPredicate predicate
    ) {

        String edgeServiceId = BundlePathUtils.extractDistributionServiceId(repoPath);
        return edgeServiceId
                + "-"
                + BundleDateTimeUtils.getEpochMillis(predicate.getTimestamp());
    }

    /**
     * The predicate is ignored; the identifier comes only from the creation millis embedded in the
     * path.
     */
    private String extractPromotionIdentifier(
            @NonNull String repoPath,
            @NonNull LightweightPredicate predicate
    ) {
        return BundlePathUtils.extractPromotionCreatedMillisString(repoPath);
    }

    @VisibleForTesting
    boolean shouldSkipCreation(@NonNull BundleFileInfo currInfo, @NonNull BundleFileInfo originalInfo) {
        if (!currInfo.getRepoPath().equals(originalInfo.getRepoPath())) {
            log.warn("Received a mirror of a copy/move RBv2 manifest {}; unsupported use case", currInfo
                    .getRepoPath());
            return false;
        }
        if (isNewItem(originalInfo)) {
            log.info("Received a mirror of a new RBv2 manifest {} with checksum {}",
                    currInfo.getRepoPath(),
                    currInfo.getSha2()
            );
            return false;
        }
        if (!currInfo.getSha2().equals(originalInfo.getSha2())) {
            log.warn("Received a mirror of an existing RBv2 manifest {} with a different checksum: {} != {}; " +
                            "unsupported use case",
                    currInfo.getRepoPath(),
                    currInfo.getSha2(),
                    originalInfo.getSha2()
            );
            return false;
        }
        log.info("Received a mirror of an existing RBv2 manifest {} with the same checksum: {}; skipping...",
                currInfo.getRepoPath(),
                currInfo.getSha2()
        );
        return true;
    }

    private boolean isNewItem(@NonNull BundleFileInfo fileInfo) {
        // A negative id marks the original info as a new item.
        return fileInfo.getId() < 0;
    }

}
