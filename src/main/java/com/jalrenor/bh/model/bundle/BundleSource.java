/*
 * Records where a bundle's items came from: an aql string, a list of builds, or a list of release
 * bundles. Jackson reads it through the builder with snake_case names, so releaseBundles maps to
 * release_bundles.
 */
package com.jalrenor.bh.model.bundle;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputBuild;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputBundle;

import java.util.List;

import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

/**
 * Part of the {@link BundleDescriptor}. Defines the bundle item sources.
 */
@Jacksonized
@SuperBuilder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Getter
public class BundleSource {
    private final String aql;
    private final List<BundleInputBuild> builds;
    private final List<BundleInputBundle> releaseBundles;
}
