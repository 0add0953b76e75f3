/*
 * Holds one verification result as seven plain strings: bundle name and version, entity type,
 * environment, status, repository key and create. They are read from snake_case keys such as
 * release_bundle_name.
 */
package com.jalrenor.bh.resource.model.response.bundle.element;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@SuperBuilder
@JsonDeserialize(builder = BundleVerificationResult.BundleVerificationResultBuilderImpl.class)
@Getter
public class BundleVerificationResult {

    private final String releaseBundleName;
    private final String releaseBundleVersion;
    private final String entityType;
    private final String environment;
    private final String status;
    private final String repositoryKey;
    /**
     * Like the other fields, create is kept as raw text from the JSON and is not parsed.
     */
    private final String create;

    /**
     * Jackson calls the un-prefixed builder methods that Lombok generates, then build(); any key
     * the JSON lacks leaves its field null.
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    static final class BundleVerificationResultBuilderImpl extends BundleVerificationResultBuilder<BundleVerificationResult, BundleVerificationResultBuilderImpl> {

    }
}
