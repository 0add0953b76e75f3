/*
 * Holds the verification results read from snake_case JSON, where the key verification_results
 * maps to verificationResults. Jackson fills it through the Lombok builder, because the fields are
 * final and have no setters.
 */
package com.jalrenor.bh.resource.model.response.bundle;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.jalrenor.bh.resource.model.response.bundle.element.BundleVerificationResult;

import java.util.List;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@SuperBuilder
@JsonDeserialize(builder = BundleVerificationResponse.BundleVerificationResponseBuilderImpl.class)
@Getter
public class BundleVerificationResponse {

    private final List<BundleVerificationResult> verificationResults;

    /**
     * Lombok fills in this declared builder. Writing it out lets the Jackson annotations sit on
     * it, so Jackson calls the un-prefixed builder methods and then build().
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    static final class BundleVerificationResponseBuilderImpl extends BundleVerificationResponseBuilder<BundleVerificationResponse, BundleVerificationResponse.BundleVerificationResponseBuilderImpl> {

    }
}
