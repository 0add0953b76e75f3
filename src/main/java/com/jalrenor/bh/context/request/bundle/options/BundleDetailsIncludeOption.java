/*
 * Parses a comma-separated include list into a set of detail sections, failing with a bad request
 * on any unknown name.
 */
package com.jalrenor.bh.context.request.bundle.options;

import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
public enum BundleDetailsIncludeOption {
    SOURCES,
    RELEASABLES,
    RELEASABLES_EXPANDED;

    public static @NonNull Set<BundleDetailsIncludeOption> resolveAll(@NonNull String values) {
        // Blank pieces are dropped, so "" gives an empty set and "sources,,releasables" parses
        // cleanly; pieces are not trimmed, so " releasables" fails, and duplicates such as
        // "sources,SOURCES" collapse into one element.
        return Arrays.stream(values.split(","))
                .filter(StringUtils::isNotBlank)
                .map(BundleDetailsIncludeOption::resolve)
                .collect(Collectors.toSet());
    }

    /**
     * Matches the constant name ignoring case.
     */
    private static @NonNull BundleDetailsIncludeOption resolve(@NonNull String value) {
        return Arrays.stream(values())
                .filter(option -> option.name().equalsIgnoreCase(value))
                .findAny()
                .orElseThrow(() -> BundleExceptionFactory.buildBadRequestException("Invalid include option: %s", value));
    }
}
