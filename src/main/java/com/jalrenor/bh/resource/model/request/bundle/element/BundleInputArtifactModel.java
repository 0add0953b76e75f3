/*
 * Holds one artifact's path and optional SHA-256 as an immutable value that Jackson fills through
 * the builder.
 */
package com.jalrenor.bh.resource.model.request.bundle.element;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotBlank;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = BundleInputArtifactModel.BundleInputArtifactModelBuilder.class)
public class BundleInputArtifactModel {
    @NotBlank(message = "The 'path' must be non-blank")
    String path;

    /**
     * May be null or absent, and no format or length is checked here.
     */
    @Nullable
    String sha256;

    /**
     * withPrefix is empty because Lombok names builder methods after the fields, e.g. path(...)
     * rather than setPath(...).
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class BundleInputArtifactModelBuilder {
    }
}
