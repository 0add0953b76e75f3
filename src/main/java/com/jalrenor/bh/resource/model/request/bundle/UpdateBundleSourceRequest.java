/*
 * Snake_case update body naming an existing bundle version, the raw sources to add to it, and
 * filters.
 */
package com.jalrenor.bh.resource.model.request.bundle;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleSourceFilters;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class UpdateBundleSourceRequest {
    @NotBlank(message = "The 'release_bundle_name' must be non-blank")
    String releaseBundleName;
    @NotBlank(message = "The 'release_bundle_version' must be non-blank")
    String releaseBundleVersion;
    /**
     * Raw maps parsed later. There is no constraint here, so a missing key leaves the field null.
     */
    List<Map<?, ?>> addSources;
    /**
     * The builder default keeps the filters non-null, with empty lists, when the JSON does not
     * send them. Valid cascades into the elements.
     */
    @Valid
    @Builder.Default
    BundleSourceFilters filters = BundleSourceFilters.builder().build();
}
