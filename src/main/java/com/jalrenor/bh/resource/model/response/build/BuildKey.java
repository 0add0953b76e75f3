/*
 * Immutable identity of a build that Jackson reads from snake_case JSON through its Lombok builder
 * rather than a constructor. Its timestamp is derived on read, so the stored field and the getter
 * can differ.
 */
package com.jalrenor.bh.resource.model.response.build;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.jalrenor.bh.util.BundleDateTimeUtils;

import jakarta.annotation.Nullable;

import java.util.Objects;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
@Builder(toBuilder = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = BuildKey.BuildKeyBuilder.class)
public final class BuildKey {

    private final String repoKey;
    private final String name;
    private final String number;
    private final String started;
    private final Long timestamp;

    // The ISO start time, when present, takes precedence over the raw timestamp
    @Nullable
    public Long getTimestamp() {
        // A null started falls back to the stored timestamp, which may itself be null, hence
        // @Nullable; a set started makes the stored timestamp unreachable through this getter.
        return Objects.nonNull(started) ? Long.valueOf(BundleDateTimeUtils.parseIsoDateTime(started)) : timestamp;
    }

    /**
     * Lombok fills this empty builder. withPrefix "" lets Jackson call setters named exactly like
     * the fields, and the naming strategy is repeated because Jackson resolves property names on
     * the builder class.
     */
    @JsonPOJOBuilder(buildMethodName = "build", withPrefix = "")
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class BuildKeyBuilder {
    }

}
