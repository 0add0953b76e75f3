/*
 * Identifies one build by name and number, with an optional repository, start value and dependency
 * flag, as an immutable value read from snake_case JSON.
 */
package com.jalrenor.bh.resource.model.request.bundle.element;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import jakarta.validation.constraints.NotBlank;

import lombok.Builder;
import lombok.Value;

@Value
@Builder(toBuilder = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = BundleInputBuildModel.BundleInputBuildModelBuilder.class)
public class BundleInputBuildModel {
    @NotBlank(message = "The 'build_name' must be non-blank")
    String buildName;

    @NotBlank(message = "The 'build_number' must be non-blank")
    String buildNumber;

    String buildRepository;
    String buildStarted;
    /**
     * Defaults to false when the key is missing, because a primitive boolean cannot be null.
     */
    boolean includeDependencies;

    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class BundleInputBuildModelBuilder {
    }
}
