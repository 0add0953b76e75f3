/*
 * Immutable value identifying a release bundle. Its equals and hashCode cover all five fields, so
 * it can serve as a key in maps and sets. Jackson builds it from snake_case JSON through the
 * Lombok builder.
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
@JsonDeserialize(builder = BundleId.BundleIdBuilder.class)
public final class BundleId {

    private final String repositoryKey;

    private final String releaseBundleName;

    private final boolean draft;

    private final String projectKey;

    private final String projectName;

    /**
     * Left empty for Lombok to fill with one unprefixed method per field plus build(), which calls
     * the package-private all-args constructor.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class BundleIdBuilder {
    }
}
