/*
 * Fills in package name and version on a set of bundle source items. It first asks the bridge for
 * repository package metadata, but only for items the bridge reports as lead artifacts, and
 * spreads each result's package info onto every artifact path that metadata lists. It then
 * rebuilds the set, giving a copy with package fields to each item whose repo path appears in that
 * map and returning every other item as it is.
 */
package com.jalrenor.bh.service.metadata;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.consumer.model.BundleSourceItem;
import com.jalrenor.bh.acl.consumer.model.metadata.BundlePackageInfo;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public class BundlePackageService {
    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;

    @NonNull
    public Set<BundleSourceItem> populatePackageMetadata(@NonNull Set<BundleSourceItem> sourceItems) {
        // The map is built once from the whole set before any item is rewritten, so a lead
        // artifact's metadata can tag sibling items that are not lead artifacts themselves.
        Map<String, BundlePackageInfo> metaDataMap = prepareItemsPackageMetadata(sourceItems);

        return sourceItems.stream()
                .map(sourceItem -> {
                    BundlePackageInfo bundlePackageInfo = metaDataMap.get(sourceItem.getRepoPath());
                    return Objects.nonNull(bundlePackageInfo) ? updatePackageInfo(sourceItem, bundlePackageInfo) : sourceItem;
                })
                .collect(Collectors.toSet());
    }

    @NonNull
    private Map<String, BundlePackageInfo> prepareItemsPackageMetadata(@NonNull Set<BundleSourceItem> sourceItems) {
        // Items that are not lead artifacts and empty Optionals from the bridge add nothing.
        // Collectors.toMap has no merge function here, so two metadata results listing the same
        // artifact path make it throw IllegalStateException.
        return sourceItems.stream()
                .filter(item -> bridgeToArtifactory.isLeadArtifact(item.getRepoPath()))
                .map(item -> bridgeToArtifactory.getRepositoryPackageMetadata(item.getRepoPath()))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .peek(metadata -> log.trace("Found package metadata for artifacts: {}, package: {}",
                        metadata.getVersionArtifacts(),
                        metadata.getBundlePackageInfo()))
                .flatMap(metadata -> metadata.getVersionArtifacts()
                        .stream()
                        .map(artifactPath -> Map.entry(artifactPath, metadata.getBundlePackageInfo())))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    @NonNull
    private BundleSourceItem updatePackageInfo(@NonNull BundleSourceItem sourceItem,
                                               @NonNull BundlePackageInfo bundlePackageInfo) {
        // Copies the item through its builder, changing only packageName and packageVersion, so
        // the caller's original items are left untouched.
        return sourceItem.toBuilder()
                .packageName(bundlePackageInfo.getPackageName())
                .packageVersion(bundlePackageInfo.getPackageVersion())
                .build();
    }

}
