/*
 * Immutable evidence record that Jackson reads and writes through the Lombok builder, with each
 * field mapped to a snake_case JSON key, e.g. predicateSlug as predicate_slug.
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
public class Evidence {
    String uri;
    String repository;
    String path;
    String name;
    String sha256;
    String predicateCategory;
    String predicateType;
    String predicateSlug;
    String createdAt;
    String createdBy;
    /**
     * A primitive, so an absent key reads as false.
     */
    boolean verified;
    EvidenceSigningKey signingKey;
    String providerId;
    String stage;
}
