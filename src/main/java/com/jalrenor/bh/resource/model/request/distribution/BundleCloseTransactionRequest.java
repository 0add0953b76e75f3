package com.jalrenor.bh.resource.model.request.distribution;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

import org.jfrog.security.crypto.signing.dsse.model.Envelope;

/**
 * Request DTO for closing a distribution transaction.
 * <p>
 * Example usage:
 * <pre>
 * BundleCloseTransactionRequest request = BundleCloseTransactionRequest.builder()
 *     .releaseBundleName("my-bundle")
 *     .releaseBundleVersion("1.0.0")
 *     .envelope(signedEnvelope)
 *     .sourceProjectKey("proj-a")
 *     .targetProjectKey("proj-b")
 *     .distributedBy("alice")
 *     .sourceArtifactoryName("source-art")
 *     .sourceCreated(1752824400000L)
 *     .sourceTag("01927abc-def0-7000-8123-4567890abcde")
 *     .build();
 * </pre>
 */
@Value
@Builder
@Jacksonized
@AllArgsConstructor
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundleCloseTransactionRequest {

    /**
     * Release Bundle name.
     */
    @NotNull(message = "The 'release_bundle_name' must be non-null")
    @Size(max = 255, message = "The 'release_bundle_name' must be less than or equal to 255 characters")
    @Pattern(regexp = "^\\w[\\w\\-.]*$", message = "Release Bundle name must begin with a {letter | _ | digit} and " +
        "consist of {letters | _ | . | - | digits}")
    String releaseBundleName;

    /**
     * Release Bundle version.
     */
    @NotNull(message = "The 'release_bundle_version' must be non-null")
    @Size(max = 255, message = "The 'release_bundle_version' must be less than or equal to 255 characters")
    @Pattern(regexp = "^\\w[\\w\\-.+]*$", message = "Release Bundle version must begin with a {letter | _ | digit} " +
        "and consist of {letters | _ | . | - | + | digits}")
    String releaseBundleVersion;

    /**
     * The signed envelope.
     */
    @NotNull(message = "The 'envelope' must not be null")
    Envelope envelope;

    /**
     * Source project key.
     */
    @Pattern(regexp = "^[a-z][a-z0-9-]*[a-z0-9]$", message = "The source project key must start with a lowercase " +
        "letter and consist of lowercase alphanumeric characters and hyphens (cannot start or end with hyphen)")
    @Size(max = 32, min = 2, message = "Source project key must be between 2 and 32 characters")
    String sourceProjectKey;

    /**
     * Target project key.
     */
    @Pattern(regexp = "^[a-z][a-z0-9-]*[a-z0-9]$", message = "The target project key must start with a lowercase " +
        "letter and consist of lowercase alphanumeric characters and hyphens (cannot start or end with hyphen)")
    @Size(max = 32, min = 2, message = "Target project key must be between 2 and 32 characters")
    String targetProjectKey;

    /**
     * Who initiated the distribution.
     */
    String distributedBy;

    /**
     * Name of the Artifactory instance that originated the distribution.
     */
    String sourceArtifactoryName;

    /**
     * Creation time of the source bundle.
     */
    Long sourceCreated;

    /**
     * Tag assigned at the source.
     */
    String sourceTag;
}
