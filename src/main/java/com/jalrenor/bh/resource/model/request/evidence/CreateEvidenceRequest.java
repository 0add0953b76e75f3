/*
 * Carries the body of a request to create evidence, read from snake_case JSON through a Lombok
 * builder that Jackson uses to deserialize it.
 */
package com.jalrenor.bh.resource.model.request.evidence;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.validation.constraints.NotNull;

import java.util.Map;

import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Jacksonized
@SuperBuilder
@Getter
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class CreateEvidenceRequest {

    /**
     * The predicate is an untyped map, so any JSON object is accepted; only its absence fails
     * validation.
     */
    @NotNull(message = "The 'predicate' must be non-null")
    private final Map<?, ?> predicate;
    @NotNull(message = "The 'predicateType' must be non-null")
    private final String predicateType;
    /**
     * Has no constraint, so it may be absent or null.
     */
    private final String markdown;
}
