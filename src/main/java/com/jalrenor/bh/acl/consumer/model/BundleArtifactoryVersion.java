package com.jalrenor.bh.acl.consumer.model;

import lombok.Value;

/**
 * The version of the running host.
 */
@Value
public class BundleArtifactoryVersion {
    String version;
}
