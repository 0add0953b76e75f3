package com.jalrenor.bh.util;

import com.jalrenor.bh.acl.consumer.model.BundleSourceItem;

import java.util.List;
import java.util.Set;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

/**
 * Utility for Docker-related operations in Release Bundles.
 */
@UtilityClass
public class BundleDockerUtils {

    /**
     * All entries are lower case, and the lookup lowercases the item's package type to match.
     */
    private static final Set<String> DOCKER_PACKAGE_TYPES = Set.of(
            BundleConstants.PACKAGE_TYPE_DOCKER,
            BundleConstants.PACKAGE_TYPE_OCI,
            BundleConstants.PACKAGE_TYPE_HELM_OCI);

    /**
     * Identifies the docker manifest items related to a docker image from a set of bundle-sources.
     */
    @NonNull
    public static List<BundleSourceItem> getDockerManifestItems(
            @NonNull Set<BundleSourceItem> sourceItems, @NonNull String manifestFilename) {

        // More than one manifest item may match
        return sourceItems.stream()
                .filter((item) -> isDockerManifestFile(item, manifestFilename))
                .toList();
    }

    /**
     * Evaluates a given bundle-source item to see if it's the given manifest file of a Docker, OCI or Helm OCI repo.
     */
    public static boolean isDockerManifestFile(@NonNull BundleSourceItem artifact, @NonNull String manifestFilename) {
        // Items taken from another bundle never count. The leading "/" requires a whole path
        // segment, so "a/list.manifest.json" does not match "manifest.json".
        return !artifact.isFromAnotherBundle()
                && DOCKER_PACKAGE_TYPES.contains(artifact.getPackageType().toLowerCase())
                && artifact.getRepoPath().endsWith("/" + manifestFilename);
    }
}
