/*
 * Immutable descriptor of one bundle artifact, read and written as snake_case JSON. Besides the
 * builder and Jackson, it can be built straight from a domain BundleArtifact through the second
 * constructor.
 */
package com.jalrenor.bh.resource.model.response.bundle.descriptor;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.jalrenor.bh.model.bundle.BundleArtifact;
import com.jalrenor.bh.model.bundle.BundleArtifactProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
@AllArgsConstructor
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundleItemDescriptorModel {
    String path;
    String checksum;
    String sourceRepositoryKey;
    String packageType;
    long size;
    List<BundleArtifactProperty> properties;

    public BundleItemDescriptorModel(@NonNull BundleArtifact artifact) {
        this(artifact.getPathAndName(), artifact.getSha256(), artifact.getSourceRepoKey(), artifact.getPackageType(),
                artifact.getSize(), artifact.getProperties());
    }
}
