package com.jalrenor.bh.acl.consumer.model.build;

import com.jalrenor.bh.acl.consumer.model.BundleSourceItem;

import lombok.Builder;
import lombok.Value;

/**
 * A file listed in a build-info, with the stored item it resolves to (null when it can't be resolved).
 */
@Value
@Builder
public class BundleSourceBuildFile {
    String name;
    /**
     * Null when the file can't be resolved; check it before reading its path or checksum.
     */
    BundleSourceItem bundleSourceItem;
}
