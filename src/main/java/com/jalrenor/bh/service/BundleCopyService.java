package com.jalrenor.bh.service;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.consumer.model.BundleSourceItem;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.BundleVersionContext;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.metrics.BundleMetricsRegistry;
import com.jalrenor.bh.model.bundle.BundleArtifact;
import com.jalrenor.bh.model.enums.type.BundleSourceType;
import com.jalrenor.bh.model.manifest.BundleManifest;
import com.jalrenor.bh.model.manifest.model.predicate.BundlePredicate;
import com.jalrenor.bh.util.BundlePathUtils;

import java.util.Set;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Copy build files from one repo to the another Artifactory repo
 */
@RequiredArgsConstructor
public class BundleCopyService {

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final BundleMetricsRegistry bundleMetricsRegistry;

    /**
     * Copies a set of content items
     *
     * @param ctx        release bundle creation context
     * @param sourceItems set of content items
     */
    public void copyBundleSourceItems(@NonNull BundleVersionCreateContext ctx,
                                      @NonNull Set<BundleSourceItem> sourceItems) throws BundleException {
        // Items are copied one at a time. If a copy throws, the remaining items are not copied.
        sourceItems.forEach(sourceItem -> {
            // The start time is taken per item, so each copy is reported to the metrics registry
            // separately.
            long started = System.nanoTime();
            String pathTo = buildContentItemPath(ctx, sourceItem);
            bridgeToArtifactory.copyFile(sourceItem.getRepoPath(), pathTo, false);
            bundleMetricsRegistry.reportBundleArtifactCopied(started);
        });
    }

    /**
     * Copy package artifact to the specified set targets
     *
     * @param ctx            release bundle version context
     * @param artifact       release bundle artifact
     * @param targetRepoPaths a set of target repo paths
     */
    public void copyBundleTargetItems(@NonNull BundleVersionContext ctx,
                                      @NonNull BundleArtifact artifact,
                                      @NonNull Set<String> targetRepoPaths) {
        String bundlePackagePath = BundlePathUtils.buildBundleArtifactsPackagePath(ctx, artifact.getPackageType());
        // The source is the artifact's path and name under this version's package path for its
        // package type.
        String sourceRepoPath = bundlePackagePath + "/" + artifact.getPathAndName();
        for (String targetRepoPath : targetRepoPaths) {
            long started = System.nanoTime();
            // Each target gets its own copy and its own metric report. An empty set copies
            // nothing.
            bridgeToArtifactory.copyFile(sourceRepoPath, targetRepoPath, true);
            bundleMetricsRegistry.reportBundleArtifactCopied(started);
        }
    }

    /**
     * Build path for the content item
     *
     * @param ctx        release bundle creation context
     * @param sourceItem bundle content source item
     * @return content item path
     */
    @NonNull
    private String buildContentItemPath(@NonNull BundleVersionCreateContext ctx, @NonNull BundleSourceItem sourceItem) {
        // Items taken from another bundle are placed from their full repo path. Other items have
        // their repository stripped and are placed under this bundle's artifacts path for their
        // package type.
        if (sourceItem.isFromAnotherBundle()) {
            return BundlePathUtils.buildBundleContentRepoPathFromOtherBundle(ctx, sourceItem.getRepoPath());
        }
        String itemPath = BundlePathUtils.getPathWithoutRepo(sourceItem.getRepoPath());
        return BundlePathUtils.buildBundleArtifactsRepoPath(ctx, sourceItem.getPackageType(), itemPath);
    }

    /**
     * Copy build manifest file(s)
     *
     * @param ctx      release bundle version context
     * @param manifest bundle manifest
     */
    public void copyBuildManifests(@NonNull BundleVersionContext ctx, @NonNull BundleManifest manifest) {
        BundlePredicate predicate = manifest.getStatement().getPredicate();
        // Only BUILDS sources contribute. Builds from all such sources are flattened into one
        // stream.
        predicate.getSources().stream()
                .filter(source -> source.getSourceType() == BundleSourceType.BUILDS)
                .flatMap(source -> source.getBuilds().stream())
                .forEach(build -> {
                    String sourceRepoPath = BundlePathUtils.buildBuildManifestPath(build);
                    // The target nests the whole source manifest path under this bundle's builds
                    // path.
                    String targetRepoPath = BundlePathUtils.buildBundleBuildsPath(ctx) + "/" + sourceRepoPath;
                    bridgeToArtifactory.copyFile(sourceRepoPath, targetRepoPath, false);
                });
    }
}
