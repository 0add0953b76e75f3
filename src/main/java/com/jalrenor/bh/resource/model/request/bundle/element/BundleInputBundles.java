/*
 * Request body element holding a bundle input's release bundles. Jackson builds it through the
 * Lombok builder and reads the list from the snake_case key release_bundles.
 */
package com.jalrenor.bh.resource.model.request.bundle.element;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Getter
@SuperBuilder
@Jacksonized
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundleInputBundles {
    @NotEmpty(message = "The 'release_bundles' must not be empty")
    List<@Valid BundleInputBundle> releaseBundles;
}
