/*
 * Turns a map from filter option to raw comma-separated text into a map from option to a set of
 * separate values.
 */
package com.jalrenor.bh.context.request.bundle.options;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.NonNull;

public enum BundleDetailsFilterOption {
    PACKAGE_TYPES,
    SOURCE_BUILDS,
    SOURCE_RELEASE_BUNDLES,

    NAME_OR_VERSION,
    SKIP_OCI_SHA256_IMAGES;

    public static @NonNull Map<BundleDetailsFilterOption, Set<String>> resolveAll(@NonNull Map<BundleDetailsFilterOption, String> filterBy) {
        Map<BundleDetailsFilterOption, Set<String>> result = new HashMap<>();
        for (var filter : filterBy.entrySet()) {
            // An empty string would split into a single empty value, so skipping it leaves that
            // option with no entry at all.
            if (filter.getValue().isEmpty()) {
                continue;
            }

            // Pieces are neither trimmed nor validated: "a, b" yields "a" and " b", and trailing
            // empty pieces are dropped by split.
            var filterValues = filter.getValue().split(",");
            result.computeIfAbsent(filter.getKey(), key -> new HashSet<>())
                    .addAll(Arrays.asList(filterValues));
        }
        return result;
    }
}
