/*
 * Holds the body that opens a Release Bundle transaction, with final fields that Jackson fills
 * through the Lombok builder from snake_case JSON. Its Jakarta constraints take effect only when a
 * validator checks the instance.
 */
package com.jalrenor.bh.resource.model.request.distribution;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * Models the JSON body (snake_case properties) of the request that opens a Release Bundle transaction.
 */
@Value
@Jacksonized
@Builder
@AllArgsConstructor
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundleOpenTransactionRequest {
    /**
     * Null fails, and so does an empty string, because the pattern needs a first word character;
     * "my-bundle" passes, while "-bundle" and ".x" fail.
     */
    @NotNull(message = "The 'release_bundle_name' must be non-null")
    @Size(max = 255, message = "The 'release_bundle_name' must be less than or equal to 255 characters")
    @Pattern(
        regexp = "^\\w[\\w\\-.]*$",
        message = "Release Bundle name must begin with a {letter | _ | digit} and consist of {letters | _ | . | - | digits}"
    )
    String releaseBundleName;

    /**
     * Same rule as the name, but '+' is also allowed after the first character, so "1.0.0+build.7"
     * passes.
     */
    @NotNull(message = "The 'release_bundle_version' must be non-null")
    @Size(max = 255, message = "The 'release_bundle_version' must be less than or equal to 255 characters")
    @Pattern(
        regexp = "^\\w[\\w\\-.+]*$",
        message = "Release Bundle version must begin with a {letter | _ | digit} and consist of {letters | _ | . | - | + | digits}"
    )
    String releaseBundleVersion;

    /**
     * NotEmpty rejects null and "" but accepts whitespace-only text.
     */
    @NotEmpty(message = "The 'envelope' must not be empty")
    String envelope;

    /**
     * A primitive, so an absent property leaves it false.
     */
    boolean autoCreateMissingRepos;

    /**
     * Only null or an empty map fails; keys and values are not checked.
     */
    @NotEmpty(message = "The 'target_repositories_to_repository_type' must not be empty")
    Map<String, String> targetRepositoriesToRepositoryType;

    @NotEmpty(message = "The 'targets_mapping_sha256' must not be empty")
    String targetsMappingSha256;

    /**
     * Optional: null passes both constraints. The pattern itself needs two or more characters;
     * "a-1" passes, "a-" and "A1" fail.
     */
    @Pattern(
        regexp = "^[a-z][a-z0-9-]*[a-z0-9]$",
        message = "The source project key must start with a lowercase letter and consist of lowercase alphanumeric characters and hyphens (cannot start or end with hyphen)"
    )
    @Size(max = 32, min = 2, message = "Source project key must be between 2 and 32 characters")
    String sourceProjectKey;

    /**
     * Checked the same way as the source key.
     */
    @Pattern(
        regexp = "^[a-z][a-z0-9-]*[a-z0-9]$",
        message = "The target project key must start with a lowercase letter and consist of lowercase alphanumeric characters and hyphens (cannot start or end with hyphen)"
    )
    @Size(max = 32, min = 2, message = "Target project key must be between 2 and 32 characters")
    String targetProjectKey;
}
