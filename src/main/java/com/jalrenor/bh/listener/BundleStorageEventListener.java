/*
 * Routes Release Bundles storage events to the federation, promotion and event-publishing
 * services. It picks a handler by matching the file's repo path against the bundle, distribution
 * and promotion manifest name patterns, and ignores paths that match none of them. A
 * repository-deletion guard refuses removal while the record service counts any bundle versions
 * for the repo key. The publish methods rebuild a version context from the repo path, then derive
 * the project key and evidence file name that they hand to the publisher.
 */
package com.jalrenor.bh.listener;

import com.jalrenor.bh.acl.consumer.model.BundleFileInfo;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.service.BundleFederationService;
import com.jalrenor.bh.service.BundlePromotionService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.service.webhook.BundleEventPublisherService;
import com.jalrenor.bh.util.BundleProjectUtils;

import java.util.List;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import static com.jalrenor.bh.acl.error.factory.BundleExceptionFactory.buildForbiddenException;
import static com.jalrenor.bh.util.BundlePathUtils.BUNDLE_MANIFEST_FILE_NAME_PATTERN;
import static com.jalrenor.bh.util.BundlePathUtils.DISTRIBUTION_MANIFEST_FILE_NAME_PATTERN;
import static com.jalrenor.bh.util.BundlePathUtils.PROMOTION_MANIFEST_FILE_NAME_PATTERN;
import static com.jalrenor.bh.util.BundlePathUtils.getPathTail;

/**
 * Bundle storage event listener that handles bundle creation and promotion.
 */
@Slf4j
@RequiredArgsConstructor
public class BundleStorageEventListener {

    /**
     * Collaborators are injected through the Lombok-generated constructor, in the order the fields
     * are declared.
     */
    private final BundleRecordService bundleRecordService;
    private final BundleFederationService bundleFederationService;
    private final BundleEventPublisherService bundleEventPublisherService;
    private final BundlePromotionService bundlePromotionService;

    public void assertDeleteRepoAllowed(@NonNull String repoKey) throws BundleException {
        // Any non-zero count blocks deletion, including a negative one; only an exact zero lets
        // the repository be deleted.
        if (bundleRecordService.getBundleVersionsCount(repoKey) != 0) {
            throw buildForbiddenException("Forbidden to delete not empty Release Bundles repository: %s", repoKey);
        }
    }

    /**
     * Passes the created file to the federation handler matching its manifest type and returns the handler's result.
     */
    public List<String> afterCreate(@NonNull BundleFileInfo currInfo, @NonNull BundleFileInfo originalInfo) throws BundleException {
        String repoPath = currInfo.getRepoPath();
        // Patterns are tried in the order bundle, distribution, promotion, and matches() needs the
        // whole path to match. A path matching several patterns is handled only by the first one.
        if (BUNDLE_MANIFEST_FILE_NAME_PATTERN.matcher(repoPath).matches()) {
            return bundleFederationService.processBundleCreation(currInfo, originalInfo);
        } else if (DISTRIBUTION_MANIFEST_FILE_NAME_PATTERN.matcher(repoPath).matches()) {
            // Distribution handling receives just the path, not the current or original file info.
            return bundleFederationService.processBundleDistribution(repoPath);
        } else if (PROMOTION_MANIFEST_FILE_NAME_PATTERN.matcher(repoPath).matches()) {
            return bundleFederationService.processBundlePromotion(currInfo, originalInfo);
        }
        // Files that are not manifests get an empty immutable list rather than null.
        return List.of();
    }

    public void beforeDelete(@NonNull String repoPath) throws BundleException {
        // Only promotion and distribution manifests get a pre-delete step; bundle manifests are
        // handled in afterDelete instead, and all other paths pass through untouched.
        if (PROMOTION_MANIFEST_FILE_NAME_PATTERN.matcher(repoPath).matches()) {
            bundleFederationService.beforeDeletePromotionManifest(repoPath);
        } else if (DISTRIBUTION_MANIFEST_FILE_NAME_PATTERN.matcher(repoPath).matches()) {
            bundleFederationService.beforeDeleteDistributionManifest(repoPath);
        }
    }

    public void afterDelete(@NonNull String repoPath) throws BundleException {
        // Only bundle manifests trigger post-delete handling; any other path is ignored.
        if (BUNDLE_MANIFEST_FILE_NAME_PATTERN.matcher(repoPath).matches()) {
            bundleFederationService.afterDeleteBundleVersion(repoPath);
        }
    }

    /**
     * Validate that the file is not used in any promotion.
     *
     * @param repoPath - File repo path
     * @param sha256   - File SHA256
     */
    public void validateNoAssociatedPromotions(@NonNull String repoPath, @NonNull String sha256) throws BundleException {
        bundlePromotionService.validateNoAssociatedPromotions(repoPath, sha256);
    }

    /**
     * Only the version context is published here; unlike the distribution publishers, no project
     * key or file name is derived.
     */
    public void publishBundleDeletedFederatedEvent(String repoPath) {
        BundleVersionBaseContext ctx = BundleVersionBaseContext.fromRepoPath(repoPath);
        bundleEventPublisherService.publishBundleDeletedEvent(ctx);
    }

    public void publishDistributionFederatedEvent(@NonNull String repoPath) {
        BundleVersionBaseContext ctx = BundleVersionBaseContext.fromRepoPath(repoPath);
        // The project key comes from the repository key parsed out of the path, not from the raw
        // path.
        String project = BundleProjectUtils.extractProjectKey(ctx.getRepositoryKey());
        // The tail of the repo path is sent as the evidence file name.
        String evidenceFileName = getPathTail(repoPath);

        bundleEventPublisherService.publishBundleDistributedEvent(ctx, project, evidenceFileName);
    }

    public void publishDistributionDeletedFederatedEvent(@NonNull String repoPath) {
        // Same derivation as publishDistributionFederatedEvent; only the publisher method differs.
        BundleVersionBaseContext ctx = BundleVersionBaseContext.fromRepoPath(repoPath);
        String project = BundleProjectUtils.extractProjectKey(ctx.getRepositoryKey());
        String evidenceFileName = getPathTail(repoPath);

        bundleEventPublisherService.publishBundleDistributionDeletedEvent(ctx, project, evidenceFileName);
    }
}
