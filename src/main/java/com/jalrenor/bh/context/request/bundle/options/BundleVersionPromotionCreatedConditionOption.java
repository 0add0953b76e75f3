/*
 * Chooses which creation time a condition applies to, version or promotion, by matching an alias,
 * and exposes that choice's column name.
 */
package com.jalrenor.bh.context.request.bundle.options;

import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;

import java.util.Arrays;
import java.util.Set;

import lombok.Getter;
import lombok.NonNull;

public enum BundleVersionPromotionCreatedConditionOption {
    /**
     * VERSION has column bundle_created and the single alias version_created; PROMOTION uses
     * promotion_created for both.
     */
    VERSION("bundle_created", "version_created"),
    PROMOTION("promotion_created", "promotion_created");

    @Getter
    private final String columnName;
    /**
     * Only aliases are checked by resolve, so "bundle_created", which is a column name but not an
     * alias, does not resolve.
     */
    private final Set<String> aliases;

    BundleVersionPromotionCreatedConditionOption(@NonNull String columnName,
                                                 @NonNull String... aliases) {
        this.columnName = columnName;
        this.aliases = Set.of(aliases);
    }

    /**
     * The alias match is exact and case-sensitive, and an unknown value raises an internal server
     * error.
     */
    public static @NonNull BundleVersionPromotionCreatedConditionOption resolve(@NonNull String value) {
        return Arrays.stream(values())
                .filter(option -> option.aliases.contains(value))
                .findAny()
                .orElseThrow(() ->
                        BundleExceptionFactory.buildInternalServerException("Invalid bundle version promotion created condition option: %s", value));
    }
}
