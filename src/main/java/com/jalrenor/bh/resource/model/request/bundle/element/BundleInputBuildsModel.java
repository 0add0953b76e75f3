/*
 * Wraps a list of builds for a bundle request. Unlike the artifact and AQL models, it carries no
 * source id and has no setters.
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
import lombok.Value;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = BundleInputBuildsModel.BundleInputBuildsModelBuilder.class)
public class BundleInputBuildsModel {
    @NotEmpty(message = "The 'builds' must not be empty")
    List<@Valid BundleInputBuildModel> builds;

    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class BundleInputBuildsModelBuilder {
    }
}
