/*
 * Expands a set of bundle source items with the Docker layers found through their manifests,
 * returning a new set that holds the input items plus the discovered layers, with duplicates
 * removed by the HashSet.
 */
package com.jalrenor.bh.service;

import com.jalrenor.bh.acl.consumer.model.BundleSourceItem;

import java.util.HashSet;
import java.util.Set;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class BundleGatherArtifactsService {

    private final BundleDockerManifestService bundleDockerManifestService;
    private final BundleDockerFatManifestService bundleDockerFatManifestService;

    @NonNull
    public Set<BundleSourceItem> collectDockerLayers(@NonNull Set<BundleSourceItem> sourceItems) {
        Set<BundleSourceItem> additionalItems = new HashSet<>(sourceItems);
        // Fat Manifest layers are collected before Manifest layers.
        additionalItems.addAll(bundleDockerFatManifestService.collectDockerLayers(additionalItems));
        // Runs over the set the fat manifest pass has already extended, so it also sees the items
        // that pass added.
        additionalItems.addAll(bundleDockerManifestService.collectDockerLayers(additionalItems));
        return additionalItems;
    }

    /**
     * Collects only fat manifest layers; the plain manifest pass is not run.
     */
    @NonNull
    public Set<BundleSourceItem> collectListDockerLayers(@NonNull Set<BundleSourceItem> sourceItems) {
        Set<BundleSourceItem> additionalItems = new HashSet<>(sourceItems);
        additionalItems.addAll(bundleDockerFatManifestService.collectDockerLayers(additionalItems));
        return additionalItems;
    }

}
