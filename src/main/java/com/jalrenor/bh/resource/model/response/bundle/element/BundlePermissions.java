/*
 * Immutable set of five permission flags, compared by value through the generated equals and
 * hashCode. Jackson reads it from snake_case JSON through the Lombok builder declared below.
 */
package com.jalrenor.bh.resource.model.response.bundle.element;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = BundlePermissions.BundlePermissionsBuilder.class)
public final class BundlePermissions {

    /**
     * Each flag is a primitive, so any permission missing from the JSON deserializes as false.
     */
    private final boolean create;

    private final boolean promote;

    private final boolean distribute;

    private final boolean delete;

    private final boolean annotate;

    /**
     * The empty prefix lets Jackson call builder methods named exactly like the flags, such as
     * promote(true).
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class BundlePermissionsBuilder {
    }
}
