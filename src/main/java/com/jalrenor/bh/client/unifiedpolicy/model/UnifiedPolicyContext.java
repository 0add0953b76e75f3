/*
 * Immutable JSON value holding the stage of a policy evaluation, sent as the request's context
 * object; Jackson builds it through its Lombok builder using snake_case names.
 */
package com.jalrenor.bh.client.unifiedpolicy.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonDeserialize(builder = UnifiedPolicyContext.UnifiedPolicyContextBuilder.class)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class UnifiedPolicyContext {
    String stage;

    /**
     * An empty prefix matches Lombok's unprefixed builder methods, such as stage(...).
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class UnifiedPolicyContextBuilder {
    }
}
