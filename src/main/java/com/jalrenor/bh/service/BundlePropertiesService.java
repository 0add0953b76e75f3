package com.jalrenor.bh.service;

import com.google.common.annotations.VisibleForTesting;
import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.consumer.model.BundleFileInfo;
import com.jalrenor.bh.acl.consumer.model.BundleItemProperty;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.model.bundle.BundleArtifact;
import com.jalrenor.bh.model.bundle.BundleArtifactProperty;
import com.jalrenor.bh.model.property.BundlePropertyAction;
import com.jalrenor.bh.model.property.BundlePropertyActionType;
import com.jalrenor.bh.model.property.BundlePropertyActions;
import com.jalrenor.bh.util.BundlePathUtils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.NonNull;

/**
 * Reads and writes item properties through the Artifactory bridge; the property keys to exclude
 * come from the system configuration.
 */
@AllArgsConstructor
public class BundlePropertiesService {

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final BundleSysConfigService bundleSysConfigService;

    /**
     * Get properties of an item (for example, a file, folder or a repository).
     *
     * @param path - An item path to start searching properties. For example:
     *             folder-name - Folder properties.
     *             folder-name/file-name - File properties.
     * @return properties of the item
     */
    public @NonNull List<BundleItemProperty> getItemProperties(@NonNull String path) {
        Map<String, Collection<String>> properties = bridgeToArtifactory.getProperties(path);
        // Result order follows the map returned by the bridge; each value collection becomes an
        // unmodifiable list.
        return properties.entrySet().stream().map(this::convertItemProperty).toList();
    }

    private @NonNull BundleItemProperty convertItemProperty(@NonNull Map.Entry<String, Collection<String>> property) {
        List<String> values = property.getValue().stream().toList();
        return BundleItemProperty.builder().key(property.getKey()).values(values).build();
    }

    /**
     * Get the properties of a Release Bundle version: those of its artifacts' copies in the Release Bundle repository,
     * one action per artifact property.
     *
     * @param ctx - The Release Bundle version
     * @return the properties of the version's artifacts, each with the artifact's package type and path
     */
    public @NonNull BundlePropertyActions getBundleProperties(@NonNull BundleVersionBaseContext ctx) {
        List<BundlePropertyAction> actions = new LinkedList<>();
        // Each direct child of the version's artifacts path is a package folder, whose last path
        // segment is used as the package type.
        for (BundleFileInfo packageDir : bridgeToArtifactory.getChildFileInfos(BundlePathUtils.buildBundleArtifactsPath(ctx))) {
            String packageType = BundlePathUtils.getPathTail(packageDir.getRepoPath());
            // The package folder is both the base for relative paths and the starting point of the
            // walk.
            collectPropertyActions(packageDir.getRepoPath(), packageDir.getRepoPath(), packageType, actions);
        }
        return BundlePropertyActions.builder().actions(actions).build();
    }

    private void collectPropertyActions(@NonNull String packagePath, @NonNull String repoPath, @NonNull String packageType,
                                        @NonNull List<BundlePropertyAction> actions) {
        List<BundleFileInfo> children = bridgeToArtifactory.getChildFileInfos(repoPath);
        // Depth-first: children are visited before this item's own properties, so actions are
        // added in that order.
        children.forEach(child -> collectPropertyActions(packagePath, child.getRepoPath(), packageType, actions));
        // Only items with no children yield actions, and never the package folder itself, so an
        // empty package folder adds nothing. An empty subfolder counts as a leaf.
        if (children.isEmpty() && !repoPath.equals(packagePath)) {
            // Path relative to the package folder. The +1 skips the separator, e.g. package
            // "x/maven" and item "x/maven/a/b.jar" give "a/b.jar". Assumes every child path
            // extends its parent path.
            String path = repoPath.substring(packagePath.length() + 1);
            // Keys with no values are skipped. The values are copied, so each action holds its own
            // list.
            bridgeToArtifactory.getProperties(repoPath).entrySet().stream()
                    .filter(property -> !property.getValue().isEmpty())
                    .map(property -> BundlePropertyAction.builder().type(BundlePropertyActionType.ADD).packageType(packageType)
                            .path(path).key(property.getKey()).values(List.copyOf(property.getValue())).build())
                    .forEach(actions::add);
        }
    }

    /**
     * Apply property actions to the artifacts of a Release Bundle version (their copies in the Release Bundle repository):
     * ADD adds the values to the property, REPLACE sets them, DELETE removes them (all of them when none is given).
     *
     * @param ctx     - The Release Bundle version
     * @param request - The property actions, each on an artifact given by its package type and path
     * @return the applied actions
     * @throws BundleException - A general exception occurred during the Release Bundle operation
     */
    public @NonNull BundlePropertyActions createProperties(@NonNull BundleVersionBaseContext ctx, @NonNull BundlePropertyActions request)
            throws BundleException {
        // Actions run in request order, and each one re-reads the current values. A later action
        // on the same key therefore sees the result of an earlier one.
        for (BundlePropertyAction action : request.getActions()) {
            String repoPath = BundlePathUtils.buildBundleArtifactsRepoPath(ctx, action.getPackageType(), action.getPath());
            // Null values are treated as none. For DELETE this removes every value of the key.
            List<String> actionValues = Optional.ofNullable(action.getValues()).orElseGet(List::of);
            // The set drops duplicate values and keeps the existing order; added values go after
            // the existing ones.
            Set<String> values = new LinkedHashSet<>(bridgeToArtifactory.getProperties(repoPath).getOrDefault(action.getKey(), List.of()));
            switch (action.getType()) {
                case ADD -> values.addAll(actionValues);
                case REPLACE -> {
                    values.clear();
                    values.addAll(actionValues);
                }
                case DELETE -> values.removeIf(value -> actionValues.isEmpty() || actionValues.contains(value));
            }
            // The whole resulting list for the key is written back, even when it is empty or
            // unchanged.
            bridgeToArtifactory.addProperties(repoPath, Map.of(action.getKey(), List.copyOf(values)));
        }
        // Returns the request as given, not the values that were stored.
        return request;
    }

    /**
     * Add properties to existing bundle items.
     * Filter out properties that should be excluded
     * Add also the additional artifact properties
     * Add to all repo paths of each item.
     *
     * @param bundleItemsToRepoPaths       - All bundle items
     * @param artifactAdditionalProperties - Additional BundleArtifactProperties to attach along with the artifact's own properties
     * @throws BundleException - A general exception occurred during the Release Bundle operation
     */
    public void addBundleProperties(@NonNull Map<BundleArtifact, Set<String>> bundleItemsToRepoPaths, @NonNull List<BundleArtifactProperty> artifactAdditionalProperties) throws BundleException {
        // Excluded keys are read from the configuration once per artifact.
        bundleItemsToRepoPaths.forEach((artifact, repoPaths) -> addBundleItemProperties(artifact, repoPaths, bundleSysConfigService, artifactAdditionalProperties));
    }

    /**
     * Add properties to a specific bundle item
     *
     * @param artifact                     - Target bundle item to add properties to
     * @param repoPaths                    - All the repo paths of target bundle item
     * @param bundleConfig                 - Bundle system configuration to get the properties to exclude
     * @param artifactAdditionalProperties - Additional BundleArtifactProperties to attach along with the artifact's own properties
     */
    private void addBundleItemProperties(@NonNull BundleArtifact artifact, @NonNull Set<String> repoPaths, @NonNull BundleSysConfigService bundleConfig, @NonNull List<BundleArtifactProperty> artifactAdditionalProperties) throws BundleException {
        Map<String, List<String>> properties = convertBundleProperties(artifact.getProperties(), bundleConfig.getExcludedPropertyKeys(), artifactAdditionalProperties);
        // Skips the bridge calls when nothing is left to write; otherwise the same map goes to
        // every repo path of the item.
        if (properties.isEmpty()) {
            return;
        }
        repoPaths.forEach(repoPath -> bridgeToArtifactory.addProperties(repoPath, properties));
    }

    /**
     * Filter out excluded property keys.
     * Add also the additional artifact properties.
     * NOTE: Priority is given to the additional artifact properties over the original artifact properties.
     *
     * @param artifactProperties           - BundleArtifactProperties of the artifact
     * @param excludedPropertyKeys         - Unallowed property keys that should be filtered out from the original artifact properties
     * @param artifactAdditionalProperties - Additional BundleArtifactProperties to attach along with the artifact's own properties
     * @return the remaining original artifact item properties + the additional ones
     */
    @VisibleForTesting
    static @NonNull Map<String, List<String>> convertBundleProperties(@NonNull List<BundleArtifactProperty> artifactProperties, @NonNull List<String> excludedPropertyKeys, @NonNull List<BundleArtifactProperty> artifactAdditionalProperties) {
        // Filter out excluded property keys
        Stream<BundleArtifactProperty> filteredProperties = artifactProperties.stream().filter(ap -> !excludedPropertyKeys.contains(ap.getKey()));

        // Add additional artifact properties to the original artifact properties with priority given to the additional properties.
        // If a key already exists, override the existing value with the new one (mapOperatorFunc parameter)
        return Stream.concat(filteredProperties, artifactAdditionalProperties.stream())
                .collect(Collectors.toMap(BundleArtifactProperty::getKey, bap -> List.copyOf(bap.getValues()), (bap1, bap2) -> bap2, LinkedHashMap::new));
    }
}
