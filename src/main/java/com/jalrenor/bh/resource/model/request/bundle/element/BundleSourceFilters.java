/*
 * Include and exclude lists of filter criteria.
 */
package com.jalrenor.bh.resource.model.request.bundle.element;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.validation.Valid;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundleSourceFilters {
    /**
     * Both lists default to empty when not given, so callers can iterate them without null checks.
     * Each element is cascaded for validation.
     */
    @Builder.Default
    List<@Valid BundleSourceFilter> included = List.of();
    @Builder.Default
    List<@Valid BundleSourceFilter> excluded = List.of();
}
