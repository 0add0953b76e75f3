package com.jalrenor.bh.acl.consumer.model.metadata;

import lombok.Value;

/**
 * The package name and version an artifact belongs to.
 */
@Value
public class BundlePackageInfo {
    String packageName;
    String packageVersion;
}
