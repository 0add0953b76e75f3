/*
 * Immutable request body for creating an extension, carrying an arbitrary JSON object as a map
 * deserialized through the Lombok builder.
 */
package com.jalrenor.bh.resource.model.request.extension;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Map;

import jakarta.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Getter
@SuperBuilder
@Jacksonized
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class CreateExtensionRequest {

    /**
     * Only null is rejected; an empty map passes validation.
     */
    @NotNull(message = "The 'payload' must be non-null")
    Map<?, ?> payload;
}
