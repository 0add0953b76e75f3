/*
 * Immutable record of one release bundle version's state in an environment, read from and written
 * to snake_case JSON. Jackson fills it through the Lombok builder, so any property missing from
 * the input stays null.
 */
package com.jalrenor.bh.model.environment;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@lombok.Data
@lombok.Builder
@JsonDeserialize(builder = BundleVersionEnvironment.BundleVersionEnvironmentBuilder.class)
public final class BundleVersionEnvironment {
    private final String repositoryKey;
    private final String releaseBundleName;
    private final String releaseBundleVersion;
    private final String releaseBundleStatus;
    private final BundleAuditEvent latestEvent;
    private final String created;
    private final String operationType;
    private final String releaseStatus;
    /**
     * Only tag and previousPromotionEnvironment are left out of output when null; the other fields
     * are written as null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final String tag;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final String previousPromotionEnvironment;

    /**
     * Jackson reads property names from the builder's methods, so the builder repeats the
     * snake_case naming. The empty prefix matches Lombok's unprefixed setters, so repository_key
     * maps to repositoryKey(...).
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class BundleVersionEnvironmentBuilder {
    }
}
