/*
 * Carries an optional migration key for an internal request to run migrations, deserialized from
 * snake_case JSON through the Lombok builder.
 */
package com.jalrenor.bh.resource.model.request.internal;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = RunMigrationsRequest.RunMigrationsRequestBuilder.class)
@SuppressWarnings("unused")
public class RunMigrationsRequest {

    /**
     * No validation applies here, so a missing migration_key leaves the field null.
     */
    @Nullable private final String migrationKey;

    /**
     * The empty prefix matches Lombok's builder method names, such as migrationKey(...), so
     * Jackson can find them.
     */
    @SuppressWarnings("unused")
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class RunMigrationsRequestBuilder {}
}
