/*
 * For one release bundle and one environment, shows which repositories would take each package
 * type the bundle contains. After resolving the bundle's repository and project and checking read
 * permission, it groups the environment's repositories by package type. It then loads the bundle
 * manifest, either the draft or the stored one, and adds empty groups for package types that have
 * no repository. Groups for package types the bundle does not use are dropped, and the rest are
 * sorted by package type. The response also flags whether any group is left without repositories.
 */
package com.jalrenor.bh.command.util;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.evidence.BundleSelectorBaseContext;
import com.jalrenor.bh.model.bundle.BundleArtifact;
import com.jalrenor.bh.model.manifest.BundleManifest;
import com.jalrenor.bh.resource.model.response.util.BundleEnvironmentResponse;
import com.jalrenor.bh.resource.model.response.util.element.BundleRepositoryGroup;
import com.jalrenor.bh.service.BundleEnvironmentService;
import com.jalrenor.bh.service.manifest.BundleManifestService;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.validator.BundlePathValidator;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.NonNull;

@AllArgsConstructor
public class BundleGetEnvironmentCommand {

    private final BundleManifestService bundleManifestService;
    private final BundleEnvironmentService bundleEnvironmentService;
    private final BundlePermissionValidatorFactory permissionValidator;
    private final BundlePathValidator bundlePathValidator;

    @NonNull
    public BundleEnvironmentResponse get(@NonNull BundleSelectorBaseContext ctx) throws BundleException {
        // The selector on this context names the environment to inspect.
        String env = ctx.getSelector();

        // Runs before the permission check and before the repository key is read below, both of
        // which use the same context object.
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);
        permissionValidator.get().validateBundleReadPermitted(ctx);

        String repoKey = ctx.getRepositoryKey();
        // Each key of the returned map is treated as one package type when the groups are built
        // below.
        Map<String, List<String>> envRepos = bundleEnvironmentService.getEnvironmentRepositories(env, repoKey, Set.of(), Set.of());
        // The groups built from the map come from toList() and cannot be changed, so they are
        // copied into a mutable list for the add and removeIf steps that follow.
        List<BundleRepositoryGroup> repositoryGroups = new LinkedList<>(buildRepositoryGroups(envRepos));
        BundleManifest manifest = getBundleManifest(ctx);
        // Some packages types from the artifacts in the rb may be missing from the target repositories for the environment.
        // We need to add them to the response and indicate to the user that these packages types are missing from the target repositories for the environment.
        addMissingPackageTypes(manifest, envRepos, repositoryGroups);
        // Runs after the missing types are added; those groups come from the manifest's own
        // package types, so they always survive this removal.
        removeExtraPackageTypes(manifest, repositoryGroups);
        // Sorting returns a new list, so the result must be reassigned.
        repositoryGroups = sortRepositoryGroups(repositoryGroups);

        return BundleEnvironmentResponse.builder()
                .repositoryGroups(repositoryGroups)
                .isMissingTargetRepositories(isMissingTargetRepositories(repositoryGroups))
                .build();
    }

    @NonNull
    private BundleManifest getBundleManifest(@NonNull BundleSelectorBaseContext ctx) {
        // Draft bundles read their manifest from a different source than stored ones.
        return bundlePathValidator.isDraftBundle(ctx)
                ? bundleManifestService.getDraftBundleManifest(ctx)
                : bundleManifestService.readBundleManifest(ctx);
    }

    /**
     * Example: artifact package types maven, maven, npm against environment keys maven and docker
     * add a single npm group with no repositories; distinct() keeps two npm artifacts from
     * creating two groups.
     */
    private void addMissingPackageTypes
            (@NonNull BundleManifest manifest, @NonNull Map<String, List<String>> envRepos, @NonNull List<BundleRepositoryGroup> repositoryGroups) {
        manifest.getArtifacts().stream()
                .map(BundleArtifact::getPackageType)
                .filter(packageType -> !envRepos.containsKey(packageType))
                .distinct() // Some artifacts may share the same package type
                .forEach(packageType -> repositoryGroups.add(buildRepositoryGroup(packageType, List.of())));
    }

    /**
     * Continuing the example, the docker group is removed because no artifact has that package
     * type, which leaves maven and npm; each group is checked against the full artifact list.
     */
    private void removeExtraPackageTypes(@NonNull BundleManifest manifest, @NonNull List<BundleRepositoryGroup> repositoryGroups) {
        repositoryGroups.removeIf(group ->
                manifest.getArtifacts().stream()
                        .noneMatch(artifact -> artifact.getPackageType().equals(group.getPackageType())));
    }

    @NonNull
    private List<BundleRepositoryGroup> buildRepositoryGroups(@NonNull Map<String, List<String>> envRepos) {
        return envRepos.entrySet()
                .stream()
                .map(entry -> buildRepositoryGroup(entry.getKey(), entry.getValue()))
                .toList();
    }

    @NonNull
    private List<BundleRepositoryGroup> sortRepositoryGroups(@NonNull List<BundleRepositoryGroup> repositoryGroups) {
        // Uses natural String order, so the ordering is case-sensitive and uppercase package types
        // sort before lowercase ones.
        return repositoryGroups
                .stream()
                .sorted(Comparator.comparing(BundleRepositoryGroup::getPackageType))
                .toList();
    }

    private boolean isMissingTargetRepositories(@NonNull List<BundleRepositoryGroup> repositoryGroups) {
        // True for any empty group, whether it was added for a missing type or came from the
        // environment map with an empty list.
        return repositoryGroups.stream().anyMatch(group -> group.getRepositoryKeys().isEmpty());
    }

    @NonNull
    private BundleRepositoryGroup buildRepositoryGroup(@NonNull String packageType, @NonNull List<String> repoKeys) {
        // Sorting the keys makes the output order independent of the order the service returned
        // them in.
        List<String> sortedRepoKeys = repoKeys
                .stream()
                .sorted(String::compareTo)
                .toList();
        return BundleRepositoryGroup.builder()
                .packageType(packageType)
                .repositoryKeys(sortedRepoKeys)
                .build();
    }
}
