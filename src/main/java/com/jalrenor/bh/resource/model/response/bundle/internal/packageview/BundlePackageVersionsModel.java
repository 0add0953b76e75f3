/*
 * Immutable wrapper for a list of package version entries, written as snake_case JSON and read
 * back by Jackson through the Lombok builder.
 */
package com.jalrenor.bh.resource.model.response.bundle.internal.packageview;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Builder;
import lombok.RequiredArgsConstructor;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * @desc : The Bundle Packages page Backend DTO for artifacts/packages versions
 **/
@Value
@Builder
@Jacksonized
@RequiredArgsConstructor
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundlePackageVersionsModel {
    /**
     * Read and written under the JSON key package_items.
     */
    List<BundlePackageVersionModel> packageItems;
}
