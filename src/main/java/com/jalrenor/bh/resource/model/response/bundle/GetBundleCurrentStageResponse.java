/*
 * Reports which promotion environment a release bundle is currently in, as a single immutable
 * string. @Value makes the field final and adds its getter. Jackson reads the
 * current_promotion_environment key through the builder, whose setter carries the unprefixed field
 * name.
 */
package com.jalrenor.bh.resource.model.response.bundle;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;

@Value
@Builder
@ToString
@EqualsAndHashCode
@JsonDeserialize(builder = GetBundleCurrentStageResponse.GetBundleCurrentStageResponseBuilder.class)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class GetBundleCurrentStageResponse {
    private final String currentPromotionEnvironment;

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class GetBundleCurrentStageResponseBuilder {
    }
}
