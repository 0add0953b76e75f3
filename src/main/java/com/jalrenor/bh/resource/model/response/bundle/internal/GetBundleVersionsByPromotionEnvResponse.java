/*
 * Holds a list of per-environment bundle summaries under the JSON key environments. Jackson builds
 * it through the Lombok builder using snake_case names.
 */
package com.jalrenor.bh.resource.model.response.bundle.internal;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.jalrenor.bh.resource.model.response.bundle.element.BundleEnvironmentSummary;

import java.util.List;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@SuperBuilder
@JsonDeserialize(builder = GetBundleVersionsByPromotionEnvResponse.GetBundleVersionsByPromotionEnvResponseBuilderImpl.class)
@Getter
public class GetBundleVersionsByPromotionEnvResponse {

    /**
     * Stays null, not empty, when the JSON has no environments key, since the builder gives it no
     * default.
     */
    private final List<BundleEnvironmentSummary> environments;

    /**
     * Without this annotated builder, Jackson could not create the class, which has final fields
     * and no no-argument constructor.
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    static final class GetBundleVersionsByPromotionEnvResponseBuilderImpl extends GetBundleVersionsByPromotionEnvResponseBuilder<GetBundleVersionsByPromotionEnvResponse, GetBundleVersionsByPromotionEnvResponseBuilderImpl> {

    }
}
