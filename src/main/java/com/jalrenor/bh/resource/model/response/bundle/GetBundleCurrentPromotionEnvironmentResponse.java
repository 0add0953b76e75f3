/*
 * Immutable JSON response carrying one string, the bundle's current promotion environment, written
 * as current_promotion_environment through snake_case naming and read back through the Lombok
 * builder.
 */
package com.jalrenor.bh.resource.model.response.bundle;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = GetBundleCurrentPromotionEnvironmentResponse.GetBundleCurrentPromotionEnvironmentResponseBuilder.class)
public class GetBundleCurrentPromotionEnvironmentResponse {
    String currentPromotionEnvironment;

    /**
     * Jackson creates instances through this builder; the empty prefix matches Lombok's builder
     * methods, which are named after the fields with no set prefix.
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class GetBundleCurrentPromotionEnvironmentResponseBuilder {

    }
}
