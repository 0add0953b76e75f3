package com.jalrenor.bh.resource.model.response.bundle.element;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.Value;

/**
 * Summary information about a bundle, including metadata and origin details.
 */
@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = BundleByArtifactSummary.BundleByArtifactSummaryBuilder.class)
public class BundleByArtifactSummary {
    /** The name of the release bundle. */
    String releaseBundleName;

    /** The version of the release bundle. */
    String releaseBundleVersion;

    /** Indicates whether the bundle is a draft. */
    boolean draft;

    /** The origin of the bundle. */
    String origin;

    /** The JFrog project key of the bundle. */
    String projectKey;

    /** The current status of the bundle. */
    String status;

    /** The user or system that created the bundle. */
    String createdBy;

    /** The creation timestamp of the bundle. */
    String created;

    /** The tag of the bundle. */
    String tag;

    /** The release status of the bundle. */
    String releaseStatus;

    /** The stage of the bundle within the release process. */
    String currentStage;

    /**
     * Returns the JFrog project key only when the origin is {@code source}, serialized as {@code project_key}.
     */
    @JsonProperty("project_key")
    public String getProjectKeyForSerialization() {
        // The comparison is case-sensitive and null-safe, so a null or differently cased origin
        // yields null. The key goes out as project_key only for "source" origin. This getter and
        // the source_project_key one read the same projectKey field, so at most one of them is
        // non-null.
        return "source".equals(origin) ? projectKey : null;
    }

    /**
     * Returns the JFrog project key only when the origin is {@code target}, serialized as {@code source_project_key}.
     */
    @JsonProperty("source_project_key")
    public String getSourceProjectKeyForSerialization() {
        // For "target" origin the same projectKey is written as source_project_key instead. Any
        // other origin, including null, leaves this output null.
        return "target".equals(origin) ? projectKey : null;
    }

    /**
     * Builder for constructing {@link BundleByArtifactSummary} instances.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class BundleByArtifactSummaryBuilder {}
}
