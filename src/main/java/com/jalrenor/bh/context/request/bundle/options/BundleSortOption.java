/*
 * Resolves a sort key to a bundle sort field through sets of exact alias strings, where one field
 * may have several aliases.
 */
package com.jalrenor.bh.context.request.bundle.options;

import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;

import java.util.Arrays;
import java.util.Set;

import lombok.NonNull;

public enum BundleSortOption {
    BUNDLE_CREATED("created"),
    BUNDLE_CREATED_BY("created_by"),
    BUNDLE_NAME("release_bundle_name"),
    BUNDLE_VERSION("release_bundle_version", "release_bundle_version_latest"),
    BUNDLE_SEMVER("release_bundle_semver");

    private final Set<String> aliases;

    /**
     * Set.of rejects repeated elements, so listing the same alias twice for one constant would
     * make enum initialisation fail.
     */
    BundleSortOption(@NonNull String... aliases) {
        this.aliases = Set.of(aliases);
    }

    /**
     * Aliases are compared case-sensitively: "release_bundle_version_latest" gives BUNDLE_VERSION,
     * while "CREATED" fails with an internal server error.
     */
    public static @NonNull BundleSortOption resolve(@NonNull String value) {
        return Arrays.stream(values())
                .filter(option -> option.aliases.contains(value))
                .findAny()
                .orElseThrow(() -> BundleExceptionFactory.buildInternalServerException("Invalid sort option: %s", value));
    }
}
