/*
 * Packages source input that is not a value class, because its source id can be assigned after it
 * is built.
 */
package com.jalrenor.bh.resource.model.request.bundle.element;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.jackson.Jacksonized;

@Getter
@Builder
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundleInputPackagesModel {
    /**
     * The only mutable field. It stays 0 unless the builder, the JSON or a later setter call gives
     * it a value.
     */
    @Setter
    private int sourceId;

    /**
     * Final and required to be non-empty, with each package validated against its own constraints.
     */
    @NotEmpty(message = "The 'packages' must not be empty")
    private final List<@Valid BundleInputPackageModel> packages;
}
