/*
 * Gathers the source items for a new bundle version from the builds named in the request, and
 * follows any build that another build aggregates as a module of type "build". Each requested
 * build goes through collectSourceItemsForBuild. That method checks read permission, loads the
 * build and takes the next id from the shared BundleSourceId. It maps the build's artifacts, and
 * its dependencies when requested, to source items, then recurses into aggregated sub-builds. All
 * levels of the recursion add to the same two insertion-ordered sets and report problems into the
 * shared grouped errors, so one rejected build does not stop the rest. buildSourceData then
 * validates the collected items and packages them with the builds.
 */
package com.jalrenor.bh.command.bundle.collectors;

import com.google.common.annotations.VisibleForTesting;
import com.jalrenor.bh.acl.consumer.model.BundleSourceItem;
import com.jalrenor.bh.acl.consumer.model.build.BundleSourceBuild;
import com.jalrenor.bh.acl.consumer.model.build.BundleSourceBuildFile;
import com.jalrenor.bh.acl.consumer.model.build.BundleSourceBuildModule;
import com.jalrenor.bh.acl.error.group.BundleGroupedErrors;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.model.source.BundleSourceData;
import com.jalrenor.bh.resource.model.request.bundle.InnerSource;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputBuildModel;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputBuildsModel;
import com.jalrenor.bh.service.BundleBuildService;
import com.jalrenor.bh.service.BundleGatherArtifactsService;
import com.jalrenor.bh.validator.BundleSourceRepositoryValidator;
import com.jalrenor.bh.validator.permissions.BundleSourcesPermissionValidator;

import jakarta.annotation.Nullable;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import static com.jalrenor.bh.acl.error.factory.BundleExceptionFactory.buildUnprocessableEntityException;
import static com.jalrenor.bh.util.BundleBuildUtils.*;
import static com.jalrenor.bh.util.BundlePathUtils.buildBuildNamePath;
import static com.jalrenor.bh.validator.BundleSourceValidator.validateSourceItemsNotEmpty;
import static com.jalrenor.bh.validator.BundleSourceValidator.validateSourceItemsPackageType;
import static java.util.Objects.nonNull;

@RequiredArgsConstructor
@Slf4j
public class BundleSourceCollectorBuilds implements BundleSourceCollector<BundleInputBuildsModel> {

    private final BundleBuildService buildService;
    private final BundleGatherArtifactsService gatherArtifactsService;
    /**
     * Checks the repository type of the final item set.
     */
    private final BundleSourceRepositoryValidator sourceRepositoryValidator;
    /**
     * Used twice: once for the build-info read check on each build, and again later on the
     * collected items.
     */
    private final BundleSourcesPermissionValidator permissionValidator;

    @Override
    @NonNull
    public BundleSourceData collectData(
            @NonNull BundleVersionCreateContext ctx,
            @NonNull InnerSource<BundleInputBuildsModel> input,
            @NonNull BundleSourceId sourceId,
            @NonNull BundleGroupedErrors errors)
    {
        // Shared with every recursive call, so items from sub-builds land in the same set; equal
        // items are kept once, in first-seen order.
        Set<BundleSourceItem> sourceItems = new LinkedHashSet<>();
        Set<BundleSourceBuild> sourceBuilds = new LinkedHashSet<>();
        // Recursively collect build items and dependant build items
        input.getSource().getBuilds().forEach(
                build -> collectSourceItemsForBuild(ctx, build, input, sourceBuilds, sourceItems, sourceId, errors, null));
        // Runs only after the whole build tree has been walked, so validation sees the items of
        // every level together.
        return buildSourceData(ctx, sourceItems, sourceBuilds, errors);
    }

    @NonNull
    private BundleSourceData buildSourceData(
            @NonNull BundleVersionCreateContext ctx,
            @NonNull Set<BundleSourceItem> sourceItems,
            @NonNull Set<BundleSourceBuild> sourceBuilds,
            @NonNull BundleGroupedErrors errors)
    {
        validateSourceItemsNotEmpty(ctx, sourceItems, errors);
        // Reassigned because the permission check returns the items the caller may read. The
        // package-type and repository checks after it only see that reduced set.
        sourceItems = validateSourceItemsReadPermitted(sourceItems, permissionValidator, errors);
        validateSourceItemsPackageType(sourceItems, errors);
        sourceRepositoryValidator.validateRepositoryType(sourceItems, errors);
        return BundleSourceData.builder()
                .sourceItems(sourceItems)
                .sourceBuilds(sourceBuilds)
                .singleSource(sourceBuilds.size() < 2)
                .build();
    }

    /**
     * Depth-first walk of one build and its aggregated sub-builds; upstreamSourceId is null for a
     * requested build and holds the aggregating build's id for a sub-build.
     */
    private void collectSourceItemsForBuild(
            @NonNull BundleVersionCreateContext ctx,
            @NonNull BundleInputBuildModel inputBuild,
            @NonNull InnerSource<BundleInputBuildsModel> input,
            @NonNull Set<BundleSourceBuild> upstreamSourceBuilds,
            @NonNull Set<BundleSourceItem> sourceItems,
            @NonNull BundleSourceId sourceId,
            @NonNull BundleGroupedErrors errors,
            @Nullable Integer upstreamSourceId)
    {
        String buildName = inputBuild.getBuildName();
        String buildNumber = inputBuild.getBuildNumber();
        String buildStarted = inputBuild.getBuildStarted();
        String buildRepo = resolveBuildRepoKey(inputBuild.getBuildRepository());

        // Read permission for build repo path
        String repoPath = buildBuildNamePath(buildName, buildRepo);
        // A build that may not be read is reported and skipped along with its sub-builds, and it
        // takes no source id.
        if (!permissionValidator.canReadBuild(repoPath)) {
            errors.add(permissionValidator.buildBuildForbiddenException(repoPath));
            return;
        }

        // This flag picks between artifacts only and artifacts plus dependencies for this build,
        // and it is copied onto each sub-build the walk reaches.
        boolean includeDependencies = inputBuild.isIncludeDependencies();
        BundleSourceBuild sourceBuild = buildService.getBuild(
                buildName, buildNumber, buildRepo, buildStarted, includeDependencies);
        // Sub-builds are found through modules, so a build without modules ends the walk here
        // without using an id.
        if (sourceBuild.getModules().isEmpty()) {
            return; // No build modules and artifacts found.
        }

        // Increment the current sourceId first
        sourceBuild.setSourceId(sourceId.nextId());
        // Parse source items for the build
        Set<BundleSourceItem> buildItems = mapSourceItems(sourceBuild, errors, includeDependencies);
        // Resolve OCI image layers in build context
        buildItems = resolveOciLayers(buildItems, input, gatherArtifactsService);

        // Set the build's sourceId on its source items
        populateSourceIds(buildItems, sourceBuild.getSourceId());
        // The items carry this build's id before they are merged with items from other builds.
        sourceItems.addAll(buildItems);
        // Must happen before the upstream link below, which searches this set. If an equal build
        // is already present, the add is a no-op and the link goes onto the stored build.
        upstreamSourceBuilds.add(sourceBuild);
        // Link this build to the aggregating upstream build, if any
        Optional.ofNullable(upstreamSourceId)
                .ifPresent(id -> populateUpstreamSourceId(sourceBuild, upstreamSourceBuilds, id));

        // Detect if the build is aggregating sub-builds
        sourceBuild.getModules().stream()
                .filter(module -> "build".equals(module.getType()))
                .map(module -> createParentBuildByModule(module, inputBuild))
                // recursively collect downstream build source items
                .forEach(downstreamBuild -> collectSourceItemsForBuild(
                        ctx, downstreamBuild, input, upstreamSourceBuilds, sourceItems, sourceId, errors, sourceBuild.getSourceId()));
    }

    /**
     * Visible for testing
     *
     * @param build - source build that holds artifacts and dependencies collections
     *              which are then being filtered
     * @return a set of parsed {@link BundleSourceItem} used in {@link BundleSourceData}
     */
    @VisibleForTesting
    @NonNull
    Set<BundleSourceItem> mapSourceItems(@NonNull BundleSourceBuild build,
                                         @NonNull BundleGroupedErrors errors,
                                         boolean includeDependencies) {
        // Looks up the build manifest by name, number, repository and timestamp; an empty result
        // selects the plain build-level lists instead of modules.
        Optional<String> buildManifestPath = buildService.getBuildManifestPath(
                build.getName(), build.getNumber(), build.getRepo(), build.getTimestamp());

        // No build manifest found
        if (buildManifestPath.isEmpty()) {
            log.info("No build manifest path found for build: {}. Using plain build artifacts to collect source items", build);
            return mapSourceItemsUsingPlainArtifacts(build, errors, includeDependencies);
        }
        // Apply the build manifest and collect items from the build modules
        log.info("Applying build manifest for build: {} from path: {}", build, buildManifestPath);
        // Runs before the module mapping, which reads the build's modules.
        buildService.applyBuildManifest(build, buildManifestPath.get());
        return mapSourceItemsUsingModules(build, errors, includeDependencies);
    }

    @NonNull
    private Set<BundleSourceItem> mapSourceItemsUsingModules(
            @NonNull BundleSourceBuild build,
            @NonNull BundleGroupedErrors errors,
            boolean includeDependencies)
    {
        // The result set is unordered, unlike the caller's sets. Null items can only come from
        // dependencies, since artifacts without an item were already reported and removed.
        return build.getModules().stream()
                // Filtering out all build modules as those are represented as nested builds
                .filter(module -> !"build".equals(module.getType()))
                .flatMap(module -> streamSourceBuildFiles(module, errors, includeDependencies))
                .map(BundleSourceBuildFile::getBundleSourceItem)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    @NonNull
    private Stream<BundleSourceBuildFile> streamSourceBuildFiles(
            @NonNull BundleSourceBuildModule module,
            @NonNull BundleGroupedErrors errors,
            boolean includeDependencies)
    {
        // Only artifacts are checked for resolution; a dependency without an item is dropped later
        // without an error.
        List<BundleSourceBuildFile> artifacts = filterBuildArtifacts(module.getArtifacts(), errors);
        Stream<BundleSourceBuildFile> dependenciesStream = Stream.empty();
        // Module dependencies only when requested
        if (includeDependencies) {
            dependenciesStream = module.getDependencies().stream();
        }
        return Stream.concat(artifacts.stream(), dependenciesStream);
    }

    @NonNull
    private Set<BundleSourceItem> mapSourceItemsUsingPlainArtifacts(
            @NonNull BundleSourceBuild build,
            @NonNull BundleGroupedErrors errors,
            boolean includeDependencies)
    {
        // Uses the build's own artifact and dependency lists, so no module filtering by type
        // applies on this path.
        List<BundleSourceBuildFile> artifacts = filterBuildArtifacts(build.getBuildArtifacts(), errors);
        Stream<BundleSourceBuildFile> dependenciesStream = Stream.empty();
        // Build dependencies only when requested
        if (includeDependencies) {
            dependenciesStream = build.getBuildDependencies().stream();
        }
        return Stream.concat(artifacts.stream(), dependenciesStream)
                .map(BundleSourceBuildFile::getBundleSourceItem)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    @NonNull
    private List<BundleSourceBuildFile> filterBuildArtifacts(
            @NonNull List<BundleSourceBuildFile> artifacts,
            @NonNull BundleGroupedErrors errors)
    {
        // Every unresolved artifact adds its own error, so a build with three unresolved artifacts
        // adds three errors.
        return artifacts.stream()
                // Keep only resolved artifacts, reporting the rest
                .filter(artifact -> validateBuildArtifactResolution(artifact, errors))
                .toList();
    }

    private boolean validateBuildArtifactResolution(
            @NonNull BundleSourceBuildFile artifact,
            @NonNull BundleGroupedErrors errors)
    {
        if (nonNull(artifact.getBundleSourceItem())) {
            return true;
        }
        // The artifact is reported by name only, and collection goes on with the remaining
        // artifacts.
        errors.add(buildUnprocessableEntityException("Unresolvable build artifact: %s", artifact.getName()));
        return false;
    }

    private void populateUpstreamSourceId(
            @NonNull BundleSourceBuild build,
            @NonNull Set<BundleSourceBuild> builds,
            @NonNull Integer upstreamSourceId)
    {
        // Looks up by equals, so the id is added to the instance held in the set, which may be an
        // earlier equal build rather than the given object.
        builds.stream()
                .filter(build::equals) // find the current build
                .findAny()
                .ifPresent(sourceBuild -> sourceBuild.getUpstreamSourceIds().add(upstreamSourceId));
    }
}
