/*
 * Groups one package's type, name, version and repository with its artifact count; JSON uses
 * snake_case names such as num_of_artifacts.
 */
package com.jalrenor.bh.dao.record;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;

@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record BundlePackageGroupRecord(
        String packageType,
        String packageName,
        String packageVersion,
        String packageRepository,
        long numOfArtifacts
) {
}
