package com.jalrenor.bh.service;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.consumer.model.BundleSourceItem;
import com.jalrenor.bh.util.BundleDockerUtils;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Service to handle Docker manifests for bundle creation source files.
 */
@RequiredArgsConstructor
public class BundleDockerManifestService {
    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;

    /**
     * This method scans Docker non-fat manifests from bundle creation source. When such manifest is found
     * it processes them and returns a set of all docker layers located under all the manifests.
     *
     * @param sourceItems set of bundle source items to scan for Docker manifests
     * @return a new set of bundle source items containing all items located in the directory of each found manifest.
     */
    @NonNull
    public Set<BundleSourceItem> collectDockerLayers(@NonNull Set<BundleSourceItem> sourceItems) {
        return BundleDockerUtils.getDockerManifestItems(sourceItems, "manifest.json").stream()
                .map(dockerManifest -> {
                    String repo = dockerManifest.getSourceRepositoryKey();
                    // Extracts the directory between the repository key and the file name. For
                    // repo "docker-local", "docker-local/app/1.0/manifest.json" becomes "app/1.0".
                    // A path that doesn't match is left unchanged.
                    String regex = String.format("%s/(.*)/%s", repo, "manifest.json");
                    String path = dockerManifest.getRepoPath().replaceAll(regex, "$1");
                    String aql = String.format("items.find({\"$and\": [{\"path\": \"%s\"}, {\"repo\": \"%s\"}]})", path, repo);
                    // Run AQL to collect all items in the path and return them
                    return bridgeToArtifactory.collectBundleSourceItemsByAql(aql);
                })
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }
}
