/*
 * Immutable JSON response carrying an evidence predicate type and its predicate as an untyped map.
 */
package com.jalrenor.bh.resource.model.response.evidence;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Map;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class GetBundleEvidenceResponse {
    String predicateType;
    /**
     * Wildcard map, so any JSON object shape is kept as read, with no fixed schema.
     */
    Map<?, ?> predicate;
}
