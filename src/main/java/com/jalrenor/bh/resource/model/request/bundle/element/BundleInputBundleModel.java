/*
 * Names a release bundle by name and version, with optional repository and project keys, a source
 * id and an origin. Jackson reads it from snake_case JSON through the builder.
 */
package com.jalrenor.bh.resource.model.request.bundle.element;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.jalrenor.bh.context.BundleVersionContext;
import com.jalrenor.bh.context.ProjectRepositoryContext;
import com.jalrenor.bh.model.enums.bundle.BundleOrigin;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotBlank;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = BundleInputBundleModel.BundleInputBundleModelBuilder.class)
public class BundleInputBundleModel implements BundleVersionContext, ProjectRepositoryContext {
    private int sourceId;

    @NotBlank(message = "The 'release_bundle_name' must be non-blank")
    private final String releaseBundleName;

    @NotBlank(message = "The 'release_bundle_version' must be non-blank")
    private final String releaseBundleVersion;

    @Nullable
    private String repositoryKey;

    @Nullable
    private String projectKey;

    /**
     * Stays null when the JSON has no origin key, because nothing here assigns a default.
     */
    private BundleOrigin origin;

    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class BundleInputBundleModelBuilder {
    }
}
