/*
 * Reports the modules of a source build and whether a manifest was applied, built from snake_case
 * JSON through a Lombok builder.
 */
package com.jalrenor.bh.resource.model.response.util;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.jalrenor.bh.resource.model.response.util.element.BundleSourceBuildModuleView;

import java.util.Set;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

/**
 * POJO class for the source build response.
 * This response contains the modules of the build and whether a manifest was applied.
 */
@SuperBuilder
@Getter
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = BundleSourceBuildResponse.BundleSourceBuildResponseBuilderImpl.class)
public class BundleSourceBuildResponse {
    /**
     * Jackson fills a Set, so modules that compare equal under the element's equals are kept once,
     * and the JSON order is not guaranteed.
     */
    private final Set<BundleSourceBuildModuleView> modules;
    /**
     * The explicit name overrides the snake_case strategy, which would otherwise derive
     * manifest_applied from the field name.
     */
    @JsonProperty("is_manifest_applied")
    private final boolean manifestApplied;

    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    @SuppressWarnings("unused")
    static final class BundleSourceBuildResponseBuilderImpl extends BundleSourceBuildResponseBuilder<BundleSourceBuildResponse, BundleSourceBuildResponseBuilderImpl> {
        @Override
        public BundleSourceBuildResponse build() {
            return new BundleSourceBuildResponse(this);
        }
    }
}
