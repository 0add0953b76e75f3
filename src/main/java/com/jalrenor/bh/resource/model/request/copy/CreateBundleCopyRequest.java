package com.jalrenor.bh.resource.model.request.copy;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.validation.constraints.NotEmpty;

import java.util.Set;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * Request DTO for copying a bundle to one or more target repositories.
 * <p>
 * Example usage:
 * <pre>
 * CreateBundleCopyRequest request = CreateBundleCopyRequest.builder()
 *     .targetRepositories(Set.of("prod-releases", "backup-storage"))
 *     .build();
 * </pre>
 */
@Value
@Builder
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class CreateBundleCopyRequest {

    /**
     * Set of target repository keys where the bundle will be copied.
     * At least one target repository must be specified.
     * <p>
     * Example JSON:
     * <pre>
     * {
     *   "target_repositories" : ["prod-releases", "backup-storage"]
     * }
     * </pre>
     */
    @NonNull
    @NotEmpty(message = "The 'target_repositories' must not be empty")
    Set<String> targetRepositories;
}
