/*
 * Bundle-source input listing the referenced bundles.
 */
package com.jalrenor.bh.resource.model.request.bundle.element;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundleInputBundlesModel {
    /**
     * NotEmpty rejects a null or empty list. The element-level Valid applies each bundle model's
     * own constraints when the request is validated.
     */
    @NotEmpty(message = "The 'release_bundles' must not be empty")
    List<@Valid BundleInputBundleModel> releaseBundles;
}
