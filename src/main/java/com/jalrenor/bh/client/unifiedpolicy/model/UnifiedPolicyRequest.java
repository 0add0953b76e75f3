/*
 * Immutable body of a policy evaluation call; the client serializes it as snake_case JSON, and
 * Jackson can read it back through the builder.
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
@JsonDeserialize(builder = UnifiedPolicyRequest.UnifiedPolicyRequestBuilder.class)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class UnifiedPolicyRequest {
    String action;
    UnifiedPolicyContext context;
    UnifiedPolicyResource resource;

    /**
     * Snake_case naming here maps JSON keys onto the builder's unprefixed methods, which Jackson
     * calls instead of a constructor.
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class UnifiedPolicyRequestBuilder {
    }
}
