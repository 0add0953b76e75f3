/*
 * Sort direction, obtainable either from a boolean flag or from its name.
 */
package com.jalrenor.bh.context.request.bundle.options;

import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;

import java.util.Arrays;

import lombok.NonNull;

public enum BundleSortDirectionOption {
    ASC,
    DESC;

    /**
     * true gives ASC and false gives DESC.
     */
    public static @NonNull BundleSortDirectionOption resolve(boolean isAscending) {
        return isAscending ? ASC : DESC;
    }

    /**
     * The name match ignores case, but an unknown value becomes an internal server error rather
     * than a bad request.
     */
    public static @NonNull BundleSortDirectionOption resolve(@NonNull String value) {
        return Arrays.stream(values())
                .filter(option -> option.name().equalsIgnoreCase(value))
                .findAny()
                .orElseThrow(() -> BundleExceptionFactory.buildInternalServerException("Invalid order direction option: %s", value));
    }
}
