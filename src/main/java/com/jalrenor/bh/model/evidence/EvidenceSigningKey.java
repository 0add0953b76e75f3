/*
 * Immutable holder for a key alias, nested in Evidence under the signing_key JSON key.
 */
package com.jalrenor.bh.model.evidence;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class EvidenceSigningKey {
    String alias;
}
