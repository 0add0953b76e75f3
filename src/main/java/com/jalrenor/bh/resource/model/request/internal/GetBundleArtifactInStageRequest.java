/*
 * Holds the single path an internal request names when asking for a bundle artifact in a stage.
 * Jackson builds it through the Lombok builder named in JsonDeserialize, so the JSON key is
 * full_path.
 */
package com.jalrenor.bh.resource.model.request.internal;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import jakarta.validation.constraints.NotBlank;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = GetBundleArtifactInStageRequest.GetBundleArtifactInStageRequestBuilder.class)
@SuppressWarnings("unused")
public class GetBundleArtifactInStageRequest {

    /**
     * NotBlank rejects null, empty and whitespace-only paths when the request is validated.
     */
    @NotBlank(message = "Full path is required")
    String fullPath;

    /**
     * Lombok fills in the empty body, and these annotations let Jackson call unprefixed methods
     * such as fullPath(...) and then build().
     */
    @SuppressWarnings("unused")
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class GetBundleArtifactInStageRequestBuilder {}
}
