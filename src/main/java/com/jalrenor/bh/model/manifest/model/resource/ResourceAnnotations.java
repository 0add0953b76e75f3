/*
 * Immutable annotations block whose JSON keys are snake_case. For example, packageType is read and
 * written as "package_type", and sourceRepoKey as "source_repo_key".
 */
package com.jalrenor.bh.model.manifest.model.resource;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.jalrenor.bh.acl.consumer.model.PackageArtifactRole;
import com.jalrenor.bh.model.bundle.BundleArtifactProperty;

import java.util.List;
import java.util.Set;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * The annotations of an in-toto resource descriptor (package data, size, properties and source ids).
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ResourceAnnotations {
    String packageType;
    String name;
    String version;
    String sourceRepoKey;
    PackageArtifactRole artifactRole;
    /**
     * Boxed, so an unknown size stays null instead of reading as 0.
     */
    Long size;
    List<BundleArtifactProperty> properties;
    /**
     * Falls back to an empty set when the builder or the JSON does not set it, so readers
     * iterating it need no null check.
     */
    @Builder.Default
    Set<Integer> sourceIds = Set.of();
}
