package com.jalrenor.bh.acl.consumer.model.metadata;

import java.util.Collection;

import lombok.Value;

/**
 * A package version as the host's repository metadata knows it: its identity and the paths of all its artifacts.
 */
@Value
public class BundlePackageMetadata {
    BundlePackageInfo bundlePackageInfo;
    /**
     * A Collection, so neither the order nor the uniqueness of the paths is promised.
     */
    Collection<String> versionArtifacts;
}
