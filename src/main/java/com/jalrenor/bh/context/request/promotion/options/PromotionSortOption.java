/*
 * Maps sort-key strings to sort options, each constant owning a set of accepted aliases. resolve
 * returns the constant whose aliases contain the value exactly, case-sensitive; for example
 * "created_millis" yields PROMOTION_CREATED, and an unknown key throws an internal server error.
 */
package com.jalrenor.bh.context.request.promotion.options;

import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;

import java.util.Arrays;
import java.util.Set;

import lombok.NonNull;

public enum PromotionSortOption {
    PROMOTION_CREATED("created", "created_millis"),
    PROMOTION_CREATED_BY("created_by"),
    PROMOTION_ENVIRONMENT("environment"),
    BUNDLE_VERSION("release_bundle_version"),
    BUNDLE_NAME("release_bundle_name"),
    BUNDLE_SEMVER("release_bundle_semver");

    private final Set<String> aliases;

    PromotionSortOption(@NonNull String... aliases) {
        // Set.of throws on a duplicate or null alias, which would fail initialisation of the whole
        // enum.
        this.aliases = Set.of(aliases);
    }

    @NonNull
    public static PromotionSortOption resolve(@NonNull String value) {
        return Arrays.stream(PromotionSortOption.values())
                .filter(option -> option.aliases.contains(value))
                .findAny()
                .orElseThrow(() -> BundleExceptionFactory.buildInternalServerException("Invalid sort option: %s", value));
    }
}
