/*
 * Builds label maps for create, delete, promote and rollback actions on release bundles. Each one
 * goes out as a single increment of 1 through the Artifactory consumer bridge. The public
 * overloads turn different inputs into the fixed label sets of the shared builders below. Those
 * inputs are request sources with resolved items, a manifest, a bundle record with a security or
 * Xray status, or a plain bundle id for rollback. The label values come from the helpers in
 * BundleBackofficeMetricUtils. Create and delete go to the action metric, while promote and
 * rollback go to the promoted metric. The bridge is the only state.
 */
package com.jalrenor.bh.metrics.backoffice;

import static com.jalrenor.bh.metrics.backoffice.BundleBackofficeMetricUtils.*;
import static com.jalrenor.bh.util.BundleMappingUtils.getSourceAgentKey;
import static com.jalrenor.bh.util.BundleProjectUtils.getProjectKeyNormalized;
import static java.util.Map.entry;

import com.google.common.annotations.VisibleForTesting;
import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.consumer.model.BundleSourceItem;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.context.request.promotion.PromotionCreateContext;
import com.jalrenor.bh.context.request.promotion.options.PromotionOperationType;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.model.bundle.BundleArtifact;
import com.jalrenor.bh.model.enums.bundle.BundleOrigin;
import com.jalrenor.bh.model.manifest.BundleManifest;
import com.jalrenor.bh.resource.model.request.bundle.InnerSource;
import com.jalrenor.bh.service.xray.BundleSecurityStatus;
import com.jalrenor.bh.service.xray.model.XrayStatus;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@AllArgsConstructor
public class BundleBackofficeMetricLogger {

    /**
     * Every metric this class produces leaves through this bridge.
     */
    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;

    /**
     * Creation from a request. The creation methods come from the request's source types. The
     * artifact count is the size of the item set, the size label is the sum of item sizes, and the
     * package types are deduplicated and sorted.
     */
    public void logCreationMetrics(@NonNull BundleVersionBaseContext ctx, @NonNull List<InnerSource<?>> sources,
                                   @NonNull Long bundleId, @NonNull String actionStatus,
                                   @NonNull Set<BundleSourceItem> sourceItems, boolean draft) {
        logCreationMetrics(
            ctx,
            bundleId,
            actionStatus,
            draft,
            asStringCreationMethods(sources),
            sourceItems.size(),
            asStringTotalArtifactsSize(sourceItems, BundleSourceItem::getSize),
            asStringPackageTypes(sourceItems, BundleSourceItem::getPackageType)
        );
    }

    /**
     * Creation from a manifest. The methods come from the manifest predicate's sources, and counts
     * and sizes come from its artifact list, so repeated artifacts in the list are each counted.
     */
    public void logCreationMetrics(@NonNull BundleVersionBaseContext ctx, @NonNull BundleManifest manifest,
                                   @NonNull Long bundleId, @NonNull String actionStatus, boolean draft) {
        List<BundleArtifact> artifacts = manifest.getArtifacts();
        logCreationMetrics(
            ctx,
            bundleId,
            actionStatus,
            draft,
            asStringCreationMethodsFromSources(manifest.getStatement().getPredicate().getSources()),
            artifacts.size(),
            asStringTotalArtifactsSize(artifacts, BundleArtifact::getSize),
            asStringPackageTypes(artifacts, BundleArtifact::getPackageType)
        );
    }

    /**
     * Deletion carries only eight labels, with no draft, size, count or package labels. Map.of
     * throws NullPointerException on any null value, so the name and version from the context must
     * be set.
     */
    public void logDeletionMetrics(@NonNull BundleVersionBaseContext ctx, long bundleId, @NonNull String actionStatus) {
        logMetrics(
            Map.of(
                RELEASE_BUNDLE_ID, String.valueOf(bundleId),
                RELEASE_BUNDLE_NAME, ctx.getReleaseBundleName(),
                RELEASE_BUNDLE_VERSION, ctx.getReleaseBundleVersion(),
                RELEASE_BUNDLE_TRIGGER_SOURCE, getSourceAgentKey(ctx.getUserAgent()),
                RELEASE_BUNDLE_ACTION, DELETE_ACTION,
                RELEASE_BUNDLE_ACTION_STATUS, actionStatus,
                RELEASE_BUNDLE_ORIGIN, BundleOrigin.extractBackofficeOriginName(),
                RELEASE_BUNDLE_PROJECT_KEY, getProjectKeyNormalized(ctx.getProjectKey())
            ),
            RELEASE_BUNDLE_ACTION_METRIC
        );
    }

    /**
     * Promotion with a known outcome. The security status is lowercased, or emptied when blank,
     * and the signing key and operation type are read from the promotion context.
     */
    public void logPromotionMetrics(@NonNull BundleRecord bundleRecord, @NonNull PromotionCreateContext ctx,
                                    @NonNull String env, @Nullable Map<String, List<String>> envRepos,
                                    @NonNull BundleSecurityStatus securityStatus, @NonNull String actionStatus,
                                    @NonNull Set<BundleArtifact> promotedArtifacts) {
        logPromotionMetrics(
            PROMOTE_ACTION,
            bundleRecord.getBundleId(),
            ctx,
            env,
            envRepos,
            asString(securityStatus),
            actionStatus,
            ctx.getSigningKeyName(),
            ctx.getOperationType(),
            promotedArtifacts
        );
    }

    /**
     * Promotion stopped on its Xray status. The action status is always failed and no artifacts
     * are passed, so the count and size labels are "0" and the package types are empty. A null
     * Xray status becomes an empty string.
     */
    public void logPromotionMetrics(@NonNull BundleRecord bundleRecord, @NonNull PromotionCreateContext ctx,
                                    @NonNull String env, @Nullable Map<String, List<String>> envRepos,
                                    @Nullable XrayStatus xrayStatus) {
        logPromotionMetrics(
            PROMOTE_ACTION,
            bundleRecord.getBundleId(),
            ctx,
            env,
            envRepos,
            asString(xrayStatus),
            ACTION_STATUS_FAILED,
            ctx.getSigningKeyName(),
            ctx.getOperationType(),
            Set.of()
        );
    }

    /**
     * Rollback passes null for repos, security status, signing key and operation type. The builder
     * turns each of these into an empty string, and the null repos also log a warning.
     */
    public void logPromotionRollbackMetrics(long bundleId, @NonNull BundleVersionBaseContext ctx,
                                            @NonNull String env, @NonNull String actionStatus) {
        logPromotionMetrics(
            ROLLBACK_ACTION,
            bundleId,
            ctx,
            env,
            null,
            null,
            actionStatus,
            null,
            null,
            Set.of()
        );
    }

    /**
     * Builds the sixteen promotion labels. Map.ofEntries is needed because Map.of takes at most
     * ten pairs. Every nullable argument is routed through an asString helper or
     * getTargetReposAnonymized first, because Map.ofEntries rejects null values.
     */
    @VisibleForTesting
    void logPromotionMetrics(@NonNull String action, long bundleId, @NonNull BundleVersionBaseContext ctx,
                                     @NonNull String env, @Nullable Map<String, List<String>> envRepos,
                                     @Nullable String securityStatus, @NonNull String actionStatus,
                                     @Nullable String signingKeyName, @Nullable PromotionOperationType operationType,
                                     @NonNull Set<BundleArtifact> promotedArtifacts) {
        logPromotionMetrics(
            Map.ofEntries(
                entry(RELEASE_BUNDLE_ID, String.valueOf(bundleId)),
                entry(RELEASE_BUNDLE_NAME, ctx.getReleaseBundleName()),
                entry(RELEASE_BUNDLE_VERSION, ctx.getReleaseBundleVersion()),
                entry(RELEASE_BUNDLE_SIGNING_KEY, asString(signingKeyName)),
                entry(RELEASE_BUNDLE_TARGET_ENV, env),
                entry(RELEASE_BUNDLE_TARGET_REPO, getTargetReposAnonymized(envRepos)),
                entry(RELEASE_BUNDLE_PROMOTION_TYPE, asString(operationType)),
                entry(RELEASE_BUNDLE_XRAY_STATUS, asString(securityStatus)),
                entry(RELEASE_BUNDLE_TRIGGER_SOURCE, getSourceAgentKey(ctx.getUserAgent())),
                entry(RELEASE_BUNDLE_ACTION, action),
                entry(RELEASE_BUNDLE_ACTION_STATUS, actionStatus),
                entry(RELEASE_BUNDLE_ORIGIN, BundleOrigin.extractBackofficeOriginName()),
                entry(RELEASE_BUNDLE_ARTIFACTS_COUNT, String.valueOf(promotedArtifacts.size())),
                entry(RELEASE_BUNDLE_SIZE, asStringTotalArtifactsSize(promotedArtifacts, BundleArtifact::getSize)),
                entry(RELEASE_BUNDLE_PACKAGE_TYPES, asStringPackageTypes(promotedArtifacts, BundleArtifact::getPackageType)),
                entry(RELEASE_BUNDLE_PROJECT_KEY, getProjectKeyNormalized(ctx.getProjectKey()))
            )
        );
    }

    /**
     * Both promote and rollback labels end up on the promoted metric and are told apart only by
     * the action label.
     */
    @VisibleForTesting
    void logPromotionMetrics(@NonNull Map<String, String> labels) {
        logMetrics(labels, RELEASE_BUNDLE_PROMOTED_METRIC);
    }

    /**
     * Each call records one occurrence; the bridge gets a fixed value of 1.
     */
    private void logMetrics(@NonNull Map<String, String> labels, @NonNull String metricName) {
        bridgeToArtifactory.logMetrics(labels, metricName, 1L);
    }

    /**
     * Shared creation builder with thirteen labels. The draft flag is written as "true" or
     * "false", and the bundle id is unboxed through toString, so it must not be null.
     */
    private void logCreationMetrics(@NonNull BundleVersionBaseContext ctx, @NonNull Long bundleId,
                                    @NonNull String actionStatus, boolean draft,
                                    @NonNull String creationMethod, int artifactsCount,
                                    @NonNull String totalSize, @NonNull String packageTypes) {
        Map<String, String> labels = Map.ofEntries(
            entry(RELEASE_BUNDLE_ID, bundleId.toString()),
            entry(RELEASE_BUNDLE_NAME, ctx.getReleaseBundleName()),
            entry(RELEASE_BUNDLE_VERSION, ctx.getReleaseBundleVersion()),
            entry(RELEASE_BUNDLE_VERSION_DRAFT, String.valueOf(draft)),
            entry(RELEASE_BUNDLE_CREATION_METHOD, creationMethod),
            entry(RELEASE_BUNDLE_TRIGGER_SOURCE, getSourceAgentKey(ctx.getUserAgent())),
            entry(RELEASE_BUNDLE_ACTION, CREATE_ACTION),
            entry(RELEASE_BUNDLE_ACTION_STATUS, actionStatus),
            entry(RELEASE_BUNDLE_ORIGIN, BundleOrigin.extractBackofficeOriginName()),
            entry(RELEASE_BUNDLE_ARTIFACTS_COUNT, String.valueOf(artifactsCount)),
            entry(RELEASE_BUNDLE_SIZE, totalSize),
            entry(RELEASE_BUNDLE_PACKAGE_TYPES, packageTypes),
            entry(RELEASE_BUNDLE_PROJECT_KEY, getProjectKeyNormalized(ctx.getProjectKey()))
        );
        // Creation shares the action metric with deletion; the action label tells the two apart.
        logMetrics(labels, RELEASE_BUNDLE_ACTION_METRIC);
    }
}
