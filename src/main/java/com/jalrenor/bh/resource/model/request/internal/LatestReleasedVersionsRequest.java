/*
 * Lists release bundle names for an internal lookup of their latest released versions. Jackson
 * deserializes it through the builder below and reads the key release_bundle_names.
 */
package com.jalrenor.bh.resource.model.request.internal;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Size;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = LatestReleasedVersionsRequest.LatestReleasedVersionsRequestBuilder.class)
@SuppressWarnings("unused")
public class LatestReleasedVersionsRequest {

    /**
     * Public so that the Size limit and its message share one value that other code can also read.
     */
    public static final int RB_LIST_LIMIT = 200;

    /**
     * Together with NotEmpty, a list must hold between 1 and 200 names to pass validation: 201
     * names fails Size, and null or an empty list fails NotEmpty. The names themselves are not
     * checked, so blanks or duplicates pass.
     */
    @Size(max = RB_LIST_LIMIT, message = "Release bundle names must be less than or equal to " + RB_LIST_LIMIT)
    @NotEmpty(message = "{releaseBundleNames} cannot be null")
    List<String> releaseBundleNames;

    /**
     * Matches Lombok's unprefixed builder methods so Jackson can bind the JSON through them.
     */
    @SuppressWarnings("unused")
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class LatestReleasedVersionsRequestBuilder {}
}
