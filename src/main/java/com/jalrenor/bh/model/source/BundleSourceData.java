package com.jalrenor.bh.model.source;

import com.jalrenor.bh.acl.consumer.model.BundleSourceItem;
import com.jalrenor.bh.acl.consumer.model.build.BundleSourceBuild;

import java.util.Set;

import lombok.Builder;
import lombok.Value;

/**
 * The items (and builds) collected from the sources of a bundle.
 */
@Value
@Builder
public class BundleSourceData {
    Set<BundleSourceItem> sourceItems;
    /**
     * sourceBuilds defaults to an empty set and singleSource to true when the builder does not set
     * them.
     */
    @Builder.Default
    Set<BundleSourceBuild> sourceBuilds = Set.of();
    @Builder.Default
    boolean singleSource = true;
}
