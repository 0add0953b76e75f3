/*
 * Immutable callback request body, deserialized from snake_case JSON through the Lombok builder
 * and checked by Bean Validation.
 */
package com.jalrenor.bh.resource.model.request.callback;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Getter
@SuperBuilder
@Jacksonized
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class CallbackRequest {
    @NotBlank(message = "The 'subscription' must be non-blank")
    @NonNull
    String subscription;

    /**
     * Optional; when present, it may hold at most 1024 characters.
     */
    @Size(max = 1024, message = "The 'message' must be less than or equal to 1KB")
    @Nullable
    String message;
}
