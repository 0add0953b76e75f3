/*
 * Holds the result of copying a release bundle: the source repository, bundle name and version,
 * and the set of target repositories, as immutable snake_case JSON.
 */
package com.jalrenor.bh.resource.model.response.copy;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Set;

import lombok.Builder;
import lombok.Value;

@Value
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Builder
@JsonDeserialize(builder = BundleCopyResponse.BundleCopyResponseBuilder.class)
public class BundleCopyResponse {

    String sourceRepositoryKey;

    String sourceReleaseBundleName;

    String sourceReleaseBundleVersion;

    Set<String> targetRepositories;

    /**
     * Lombok fills this empty builder class, and the annotations let Jackson map keys such as
     * "source_repository_key" to builder methods without a "with" prefix.
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class BundleCopyResponseBuilder {

    }
}
