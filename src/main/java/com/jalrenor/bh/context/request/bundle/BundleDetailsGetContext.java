/*
 * Holds the query parameters of a bundle version details request and parses the comma-separated
 * strings into typed values on demand. includesAny, getOrderBy and getFilterBy parse their raw
 * strings on every call through the option enums' resolveAll methods, and nothing is cached.
 * offset and limit carry Bean Validation constraints.
 */
package com.jalrenor.bh.context.request.bundle;

import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.context.request.bundle.options.BundleDetailsFilterOption;
import com.jalrenor.bh.context.request.bundle.options.BundleDetailsIncludeOption;
import com.jalrenor.bh.context.request.bundle.options.BundleDetailsOrderOption;
import com.jalrenor.bh.context.request.bundle.options.BundleSortDirectionOption;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.PositiveOrZero;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.experimental.SuperBuilder;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Details of a Release Bundle version; its releasables are listed only if 'include' asks for them, then filtered,
 * ordered and paged.
 */
@Getter
@SuperBuilder
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class BundleDetailsGetContext extends BundleVersionBaseContext {
    /** Comma-separated {@link BundleDetailsIncludeOption} values. */
    @QueryParam("include")
    private String include;

    /** Comma-separated {@code <name|package_type>:<asc|desc>} pairs. */
    @QueryParam("order_by")
    @DefaultValue("package_type:asc,name:asc")
    private String orderBy;

    /** Comma-separated package types. */
    @QueryParam("package_types")
    private String packageTypes;

    /** Comma-separated {@code <build name>:<build number>} values. */
    @QueryParam("source_builds")
    private String sourceBuilds;

    /** Comma-separated {@code <bundle name>:<bundle version>} values. */
    @QueryParam("source_release_bundles")
    private String sourceReleaseBundles;

    /**
     * Defaults to 0 when absent, and negative values fail validation.
     */
    @QueryParam("offset")
    @DefaultValue("0")
    @PositiveOrZero(message = "The 'offset' parameter must be a positive number or zero")
    private Integer offset;

    /**
     * Accepts 1 to 1000 with a default of 1000, so one page holds at most 1000 entries.
     */
    @QueryParam("limit")
    @DefaultValue("1000")
    @Positive(message = "The 'limit' parameter must be a positive number")
    @Max(value = 1000, message = "The 'limit' parameter must be less than or equal to 1000")
    private Integer limit;

    public boolean includesAny(@NonNull BundleDetailsIncludeOption... options) {
        // A missing include is turned into an empty string before parsing, so resolveAll never
        // receives null here.
        Set<BundleDetailsIncludeOption> included = BundleDetailsIncludeOption.resolveAll(Objects.toString(include, ""));
        // True when at least one of the given options was requested. Called with no options, the
        // empty stream makes the result false.
        return Arrays.stream(options).anyMatch(included::contains);
    }

    /**
     * Lombok skips its generated getter when a method of the same name exists, so callers get the
     * parsed pairs and never the raw string. With no order_by parameter, the default
     * "package_type:asc,name:asc" is what gets parsed.
     */
    @NonNull
    public List<Pair<BundleDetailsOrderOption, BundleSortDirectionOption>> getOrderBy() {
        return BundleDetailsOrderOption.resolveAll(orderBy);
    }

    @NonNull
    public Map<BundleDetailsFilterOption, Set<String>> getFilterBy() {
        // All three filter keys are always put, and an absent parameter maps to an empty string,
        // so resolveAll receives every key.
        Map<BundleDetailsFilterOption, String> filterBy = new HashMap<>();
        filterBy.put(BundleDetailsFilterOption.PACKAGE_TYPES, Objects.toString(packageTypes, ""));
        filterBy.put(BundleDetailsFilterOption.SOURCE_BUILDS, Objects.toString(sourceBuilds, ""));
        filterBy.put(BundleDetailsFilterOption.SOURCE_RELEASE_BUNDLES, Objects.toString(sourceReleaseBundles, ""));
        return BundleDetailsFilterOption.resolveAll(filterBy);
    }
}
