/*
 * Gathers the set of source items for a bundle from one of four inputs: an AQL query, a map of
 * file paths to checksums, a build together with the builds it aggregates, or bundles that were
 * created earlier. Each public collector fetches items through the Artifactory bridge, the build
 * service or the descriptor service, and then runs validators over the result before returning it.
 * Build collection walks aggregated builds recursively and adds everything to one set that is
 * passed down the recursion. Bundle collection keys items by package type plus path, so an item
 * that appears in several bundles becomes one entry: its checksums are compared and its properties
 * are unioned.
 */
package com.jalrenor.bh.service;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.consumer.model.BundleItemProperty;
import com.jalrenor.bh.acl.consumer.model.BundleSourceItem;
import com.jalrenor.bh.acl.consumer.model.build.BundleSourceBuild;
import com.jalrenor.bh.acl.consumer.model.build.BundleSourceBuildFile;
import com.jalrenor.bh.acl.consumer.model.build.BundleSourceBuildModule;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.group.BundleGroupedErrors;
import com.jalrenor.bh.model.bundle.BundleDescriptor;
import com.jalrenor.bh.model.bundle.BundleItemDescriptor;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputBundle;
import com.jalrenor.bh.util.BundleBuildUtils;
import com.jalrenor.bh.util.BundlePathUtils;
import com.jalrenor.bh.validator.BundleSourceRepositoryValidator;
import com.jalrenor.bh.validator.BundleSourceValidator;
import com.jalrenor.bh.validator.permissions.BundleSourcesPermissionValidator;

import java.beans.ConstructorProperties;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jakarta.annotation.Nullable;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;

/**
 * The constructor is generated by Lombok, and its parameter names are published through
 * ConstructorProperties in the same order as the final fields below. Instances hold no mutable
 * state of their own.
 */
@Slf4j
@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({"bridgeToArtifactory", "bundleDescriptorService", "buildService", "bundlePermissionValidator", "bundleSourceRepositoryValidator"})))
public class BundleCollectionService {

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final BundleDescriptorService bundleDescriptorService;
    private final BundleBuildService buildService;
    private final BundleSourcesPermissionValidator bundlePermissionValidator;
    private final BundleSourceRepositoryValidator bundleSourceRepositoryValidator;

    // Read permission is checked on every returned repo path before any content checks run. After
    // that come the checks for an empty result, package type, collisions and repository type, in
    // that order. Each check that takes grouped errors gets its own fresh BundleGroupedErrors
    // instance.
    @NonNull
    public Set<BundleSourceItem> collectBundleSourceItemsByAql(@NonNull String aql) throws BundleException {
        Set<BundleSourceItem> sourceItems = bridgeToArtifactory.collectBundleSourceItemsByAql(aql);
        validateSourceItemsReadPermitted(sourceItems);
        BundleSourceValidator.validateSourceItemsNotEmpty(sourceItems);
        BundleSourceValidator.validateSourceItemsPackageType(sourceItems, new BundleGroupedErrors(1, true));
        BundleSourceValidator.validateSourceItemsNoCollisions(sourceItems);
        bundleSourceRepositoryValidator.validateRepositoryType(sourceItems, new BundleGroupedErrors(1, true));
        return sourceItems;
    }

    // Only the map keys, which are the paths, go to the bridge. The values are the expected
    // checksums, and the checksum validator compares them against the fetched items. Unlike the
    // AQL path, this path has no explicit empty-result check.
    @NonNull
    public Set<BundleSourceItem> collectBundleSourceItemsByFiles(@NonNull Map<String, String> filesWithChecksums) throws BundleException {
        Set<String> filePaths = filesWithChecksums.keySet();
        Set<BundleSourceItem> sourceItems = bridgeToArtifactory.collectBundleSourceItemsByFiles(filePaths);
        validateSourceItemsReadPermitted(sourceItems);
        BundleSourceValidator.validateSourceItemsPackageType(sourceItems, new BundleGroupedErrors(1, true));
        BundleSourceValidator.validateSourceItemsChecksums(sourceItems, filesWithChecksums, new BundleGroupedErrors(1, true));
        BundleSourceValidator.validateSourceItemsNoCollisions(sourceItems);
        bundleSourceRepositoryValidator.validateRepositoryType(sourceItems, new BundleGroupedErrors(1, true));
        return sourceItems;
    }

    // The set starts empty and is filled across the whole build tree by the recursive collector.
    // Permission, package type and repository type are then validated once over the combined
    // result. No collision check runs on this path.
    @NonNull
    public Set<BundleSourceItem> collectBundleSourceItemsByBuild(
            @NonNull String buildName, @NonNull String buildNumber, @NonNull String buildRepo, @Nullable String buildStarted, boolean includeDependencies) throws BundleException {
        Set<BundleSourceItem> bundleSourceItems = new HashSet<>();
        collectSourceItemsForBuild(bundleSourceItems, buildName, buildNumber, buildRepo, buildStarted, includeDependencies);
        validateSourceItemsReadPermitted(bundleSourceItems);
        BundleSourceValidator.validateSourceItemsPackageType(bundleSourceItems, new BundleGroupedErrors(1, true));
        bundleSourceRepositoryValidator.validateRepositoryType(bundleSourceItems, new BundleGroupedErrors(1, true));
        return bundleSourceItems;
    }

    // Adds this build's own files to the shared set, then recurses into each aggregated build.
    // Every level of the recursion reuses the buildRepo passed in at the top, not a repository
    // taken from the module.
    private void collectSourceItemsForBuild(@NonNull Set<BundleSourceItem> bundleSourceItems,
            @NonNull String buildName, @NonNull String buildNumber, @NonNull String buildRepo, @Nullable String buildStarted, boolean includeDependencies) {
        // Build-level read permission is checked before the build is fetched, so a caller without
        // access never triggers the build lookup.
        bundlePermissionValidator.validateBuildReadPermitted(BundlePathUtils.buildBuildNamePath(buildName, buildRepo));

        BundleSourceBuild build = buildService.getBuild(buildName, buildNumber, buildRepo, buildStarted, includeDependencies);
        // The manifest, when one exists, is applied to the build object before its modules are
        // mapped. Items it contributes are therefore included in the result.
        buildService
                .getBuildManifestPath(buildName, buildNumber, buildRepo, buildStarted)
                .ifPresent(buildManifestPath -> buildService.applyBuildManifest(build, buildManifestPath));

        Set<BundleSourceItem> bundleSourceItemsInternal = mapSourceItems(build, includeDependencies);
        // A build made only of aggregated-build modules may legitimately yield no files of its
        // own. For that reason, the empty check is enforced only when there are no such modules.
        validateSourceItemsNotEmptyIfNoAggregatedBuilds(build, bundleSourceItemsInternal);
        bundleSourceItems.addAll(bundleSourceItemsInternal);

        // Modules of type "build" refer to aggregated builds, which are collected recursively
        build.getModules()
                .stream()
                .filter(buildModule -> "build".equals(buildModule.getType()))
                .map(BundleBuildUtils::createParentBuildByModule)
                .forEach(aggregatedBuild -> collectSourceItemsForBuild(
                        bundleSourceItems, aggregatedBuild.getBuildName(), aggregatedBuild.getBuildNumber(), buildRepo, aggregatedBuild.getBuildStarted(), includeDependencies));
    }

    // Runs the empty-items check only for builds with no module of type "build". A pure aggregator
    // therefore passes even when its own item set is empty.
    private void validateSourceItemsNotEmptyIfNoAggregatedBuilds(@NonNull BundleSourceBuild build, @NonNull Set<BundleSourceItem> sourceItems) {
        boolean hasAggregatedBuild = build.getModules()
                .stream()
                .anyMatch(buildModule -> "build".equals(buildModule.getType()));
        if (!hasAggregatedBuild) {
            BundleSourceValidator.validateSourceItemsNotEmpty(sourceItems);
        }
    }

    // The LinkedHashMap keeps items in first-seen order across all bundles and their artifacts. A
    // later occurrence of the same package type and path is merged into the first entry rather
    // than added again. For example, if bundles A and B both list maven/x.jar, the result holds
    // one item whose repo path points into A, with properties from both bundles.
    @NonNull
    public Set<BundleSourceItem> collectBundleSourceItemsByBundles(@NonNull List<BundleInputBundle> inputBundles) throws BundleException {
        Map<String, BundleSourceItem> itemPathsToSourceItems = new LinkedHashMap<>();
        for (BundleInputBundle inputBundle : inputBundles) {
            BundleDescriptor bundleDesc = bundleDescriptorService.readBundleDescriptor(inputBundle);
            for (BundleItemDescriptor itemDesc : bundleDesc.getArtifacts()) {
                takeBundleSourceItemFromOtherBundle(itemPathsToSourceItems, inputBundle, itemDesc);
            }
        }
        Set<BundleSourceItem> sourceItems = new LinkedHashSet<>(itemPathsToSourceItems.values());
        // The empty check runs on the merged result, so an empty input list or bundles with no
        // artifacts end here.
        BundleSourceValidator.validateSourceItemsNotEmpty(sourceItems);
        return sourceItems;
    }

    // Runs the artifact read-permission validator once for each item's repo path. On an empty set
    // nothing is checked.
    public void validateSourceItemsReadPermitted(@NonNull Set<BundleSourceItem> sourceItems) throws BundleException {
        sourceItems.stream()
                .map(BundleSourceItem::getRepoPath)
                .forEach(bundlePermissionValidator::validateArtifactReadPermitted);
    }

    private void takeBundleSourceItemFromOtherBundle(@NonNull Map<String, BundleSourceItem> itemPathsToSourceItems,
            @NonNull BundleInputBundle inputBundle, @NonNull BundleItemDescriptor itemDesc) throws BundleException {
        // The key combines package type and path. For example, type "maven" with path "org/a.jar"
        // gives "maven/org/a.jar", so identical paths under different package types stay separate.
        String itemPath = itemDesc.getPackageType() + "/" + itemDesc.getPath();
        BundleSourceItem sourceItem = itemPathsToSourceItems.get(itemPath);
        if (Objects.nonNull(sourceItem)) {
            // On a repeated key, the new descriptor's checksum is compared with the checksum of
            // the item already stored. The stored item, with its original repo path, is kept.
            BundleSourceValidator.validateNoCollisionByChecksum(itemPath, itemDesc.getChecksum(), sourceItem.getChecksum(), new BundleGroupedErrors(1, true));
        } else {
            sourceItem = mapToSourceItem(inputBundle, itemDesc);
        }
        // Properties are merged in both branches. For a new item this copies the descriptor's
        // properties into the empty list created by the mapper.
        mergeBundleSourceItemProperties(sourceItem, itemDesc);
        // For an existing key this re-puts the same object and changes nothing. For a new key it
        // inserts the item at the end of the iteration order.
        itemPathsToSourceItems.put(itemPath, sourceItem);
    }

    // Modules of type "build" are skipped because the recursive collector handles them. Each
    // remaining file's item is copied field by field into a new item with fromAnotherBundle false
    // and an empty, mutable property list. The results are collected into a HashSet, so equal
    // items from different modules collapse.
    @NonNull
    public Set<BundleSourceItem> mapSourceItems(@NonNull BundleSourceBuild build, boolean includeDependencies) {
        return build
                .getModules()
                .stream()
                .filter(buildModule -> !"build".equals(buildModule.getType()))
                .flatMap(buildModule -> streamBuildFiles(includeDependencies, buildModule))
                .map(bundleSourceBuildFile ->
                    BundleSourceItem
                            .builder()
                            .properties(new LinkedList<>())
                            .fromAnotherBundle(false)
                            .size(bundleSourceBuildFile.getBundleSourceItem().getSize())
                            .checksum(bundleSourceBuildFile.getBundleSourceItem().getChecksum())
                            .sourceRepositoryKey(bundleSourceBuildFile.getBundleSourceItem().getSourceRepositoryKey())
                            .packageType(bundleSourceBuildFile.getBundleSourceItem().getPackageType())
                            .repoPath(bundleSourceBuildFile.getBundleSourceItem().getRepoPath())
                            .build()
                )
                .collect(Collectors.toSet());
    }

    // Artifacts are always streamed. Dependencies are added only when the flag is set.
    // CollectionUtils.isNotEmpty is null-safe, so a null or empty list becomes an empty stream
    // instead of failing.
    @NonNull
    private static Stream<BundleSourceBuildFile> streamBuildFiles(boolean includeDependencies, @NonNull BundleSourceBuildModule buildModule) {
        Stream<BundleSourceBuildFile> artifacts = CollectionUtils.isNotEmpty(buildModule.getArtifacts()) ?
                buildModule.getArtifacts().stream() : Stream.empty();
        Stream<BundleSourceBuildFile> dependencies = includeDependencies && CollectionUtils.isNotEmpty(buildModule.getDependencies()) ?
                buildModule.getDependencies().stream() : Stream.empty();
        return Stream.concat(artifacts, dependencies);
    }

    // Unlike the build mapper, this one rebuilds the repo path so that it points into the input
    // bundle's own artifact storage. It also marks the item as coming from another bundle.
    @NonNull
    public BundleSourceItem mapToSourceItem(@NonNull BundleInputBundle inputBundle, @NonNull BundleItemDescriptor itemDesc) {
        String itemPath = itemDesc.getPath();
        String packageType = itemDesc.getPackageType();
        String sourceRepoKey = itemDesc.getSourceRepositoryKey();
        String repoPath = BundlePathUtils.buildBundleArtifactsRepoPath(inputBundle, packageType, itemPath);
        return BundleSourceItem
                .builder()
                .properties(new LinkedList<>())
                .fromAnotherBundle(true)
                .size(itemDesc.getSize())
                .checksum(itemDesc.getChecksum())
                .sourceRepositoryKey(sourceRepoKey)
                .packageType(packageType)
                .repoPath(repoPath)
                .build();
    }

    // For each descriptor property, finds or adds the same key on the item and appends only the
    // values not already present, keeping their order. For example, item values [a] merged with
    // descriptor values [a, b] become [a, b].
    private void mergeBundleSourceItemProperties(@NonNull BundleSourceItem sourceItem, @NonNull BundleItemDescriptor itemDesc) {
        itemDesc
                .getProperties()
                .forEach(sourceItemProperty -> {
                    BundleItemProperty mergedProperty = getMergedItemProperty(sourceItem, sourceItemProperty);
                    List<String> mergedPropertyValues = mergedProperty.getValues();
                    sourceItemProperty.getValues()
                            .stream()
                            .filter(value -> !mergedPropertyValues.contains(value))
                            .forEach(mergedPropertyValues::add);
                });
    }

    // Searches the item's properties for the key. When the key is absent, it adds the descriptor's
    // own property object to the item and returns it; the caller's filter then finds every value
    // already present and appends nothing. This requires the item's property list to be mutable,
    // as the mappers' LinkedLists are.
    @NonNull
    private BundleItemProperty getMergedItemProperty(@NonNull BundleSourceItem sourceItem, @NonNull BundleItemProperty sourceItemProperty) {
        String propertyKey = sourceItemProperty.getKey();
        return sourceItem
                .getProperties()
                .stream()
                .filter(property -> property.getKey().equals(propertyKey))
                .findAny()
                .orElseGet(() -> {
                    sourceItem.getProperties().add(sourceItemProperty);
                    return sourceItemProperty;
                });
    }
}
