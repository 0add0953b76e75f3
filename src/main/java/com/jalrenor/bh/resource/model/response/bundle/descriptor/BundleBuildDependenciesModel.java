/*
 * Immutable value holding a release bundle's SHA-256 and its build dependencies, read from
 * snake_case JSON through its Lombok builder.
 */
package com.jalrenor.bh.resource.model.response.bundle.descriptor;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

@Value
@Builder
@AllArgsConstructor
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = BundleBuildDependenciesModel.BundleBuildDependenciesModelBuilder.class)
public class BundleBuildDependenciesModel {
    String releaseBundleSha256;
    List<BundleBuildDependencyModel> buildDependencies;

    /**
     * Lombok fills this empty class; the empty prefix and repeated naming let Jackson map a key
     * like release_bundle_sha256 to builder method releaseBundleSha256.
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "")
    public static class BundleBuildDependenciesModelBuilder {
    }
}
