/*
 * Carries the release bundle names tied to a build, deserialized from snake_case JSON by way of a
 * Lombok builder.
 */
package com.jalrenor.bh.resource.model.response.util;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

/**
 * POJO class for the Build/Bundle relation response.
 * This response contains the names of the release bundles associated with a build.
 */
@SuperBuilder
@Getter
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = BundleBuildRelationResponse.BundleBuildRelationResponseBuilderImpl.class)
public class BundleBuildRelationResponse {
    /**
     * Filled from the release_bundle_names key; if the key is absent the builder never sets it and
     * the getter returns null rather than an empty list.
     */
    private final List<String> releaseBundleNames;

    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    @SuppressWarnings("unused")
    static final class BundleBuildRelationResponseBuilderImpl extends BundleBuildRelationResponseBuilder<BundleBuildRelationResponse, BundleBuildRelationResponseBuilderImpl> {
        @Override
        public BundleBuildRelationResponse build() {
            // build() is written out here so the Jackson-annotated builder produces the object
            // through the constructor SuperBuilder generates, which takes the builder's collected
            // values.
            return new BundleBuildRelationResponse(this);
        }
    }
}
