/*
 * Immutable policy decision that the client parses from the evaluate endpoint's snake_case JSON
 * through the builder.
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
@JsonDeserialize(builder = UnifiedPolicyResponse.UnifiedPolicyResponseBuilder.class)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class UnifiedPolicyResponse {
    String decision;
    /**
     * On a non-2xx status the client uses this text as the error reason, and falls back to a fixed
     * message when it is null or unparseable.
     */
    String explanation;

    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class UnifiedPolicyResponseBuilder {
    }
}
