/*
 * Immutable artifact of a release bundle version, with its location, checksum, size, source
 * repository, package coordinates and properties.
 */
package com.jalrenor.bh.model.bundle;

import com.jalrenor.bh.acl.consumer.model.PackageArtifactRole;
import com.jalrenor.bh.util.BundlePathUtils;

import java.util.List;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * An artifact of a release bundle version.
 */
@Value
@Builder
public class BundleArtifact {
    String path;
    String name;
    String sha256;
    Long size;
    String sourceRepoKey;
    String packageType;
    String packageName;
    String packageVersion;
    PackageArtifactRole packageArtifactRole;
    List<BundleArtifactProperty> properties;

    /**
     * Rebuilds the full item path from the separately held path and name via BundlePathUtils;
     * BundleManifest splits a subject URI into these two parts.
     */
    @NonNull
    public String getPathAndName() {
        return BundlePathUtils.joinPathAndName(path, name);
    }
}
