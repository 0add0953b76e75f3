/*
 * Immutable value describing one build dependency of a bundle (identity, checksums, path, scopes
 * and properties), deserialized from snake_case JSON through its Lombok builder.
 */
package com.jalrenor.bh.resource.model.response.bundle.descriptor;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;
import java.util.Properties;
import java.util.Set;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = BundleBuildDependencyModel.BundleBuildDependencyModelBuilder.class)
public class BundleBuildDependencyModel {
    String id;
    Set<String> scopes;
    /**
     * Read from a JSON array of string arrays under key requested_by; a missing key leaves it
     * null.
     */
    String[][] requestedBy;
    String type;
    String sha1;
    String sha256;
    String md5;
    String path;
    Properties properties;
    String moduleType;
    List<String> artifactsSha256;

    /**
     * The empty prefix lets Jackson call artifactsSha256(...) for the key artifacts_sha256.
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "")
    public static class BundleBuildDependencyModelBuilder {
    }
}
