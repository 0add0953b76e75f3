/*
 * Immutable JSON record of where and when a bundle was received, mapped to snake_case names
 * through the builder.
 */
package com.jalrenor.bh.resource.model.response.bundle;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ReceivedInfo {
    /**
     * Primitive long defaults to 0 when unset, whereas the boxed sourceCreated may stay null.
     */
    long receivedAt;
    String distributedBy;
    String sourceArtifactoryName;
    String sourceProjectKey;
    Long sourceCreated;
    String sourceTag;
}
