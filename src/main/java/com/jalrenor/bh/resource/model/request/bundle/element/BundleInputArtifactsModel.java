/*
 * Groups artifact entries under one source id and is built by Jackson through the Lombok builder.
 * Validating this object cascades into every listed artifact.
 */
package com.jalrenor.bh.resource.model.request.bundle.element;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = BundleInputArtifactsModel.BundleInputArtifactsModelBuilder.class)
public class BundleInputArtifactsModel {
    @Setter
    private int sourceId;

    @NotEmpty(message = "The 'artifacts' must not be empty")
    private final List<@Valid BundleInputArtifactModel> artifacts;

    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class BundleInputArtifactsModelBuilder {
    }
}
