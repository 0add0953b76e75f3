package com.jalrenor.bh.service;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.consumer.model.BundleSourceItem;
import com.jalrenor.bh.acl.consumer.model.build.BundleSourceBuild;
import com.jalrenor.bh.acl.consumer.model.build.BundleSourceBuildFile;
import com.jalrenor.bh.acl.consumer.model.build.BundleSourceBuildModule;
import com.jalrenor.bh.acl.error.BundleNotFoundException;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.acl.producer.model.BundleInputBuild;
import com.jalrenor.bh.context.BundleVersionContext;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.model.build.BundleBuildManifestModule;
import com.jalrenor.bh.model.build.BundleBuildManifestModules;
import com.jalrenor.bh.model.build.BundleBuildManifestPatterns;
import com.jalrenor.bh.model.enums.type.BundleSourceType;
import com.jalrenor.bh.model.manifest.BundleManifest;
import com.jalrenor.bh.model.manifest.model.predicate.BundlePredicateSourceBuild;
import com.jalrenor.bh.resource.model.request.bundle.InnerSource;
import com.jalrenor.bh.resource.model.request.bundle.InternalCreateBundleRequest;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputBuildModel;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputBuildsModel;
import com.jalrenor.bh.util.BundleJsonUtils;
import com.jalrenor.bh.validator.permissions.BundleSourcesPermissionValidator;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jfrog.common.PathMatcher;

/**
 * BundleBuildService is responsible for attaching Builds to Bundles and applying Build Manifest.
 * <p>
 * <b>Builds</b> can be used as a source for a <b>Bundle</b>.
 * <p>
 * A <b>Build Manifest</b> is a JSON file that specifies which modules and files should be included from a build.
 */
@RequiredArgsConstructor
public class BundleBuildService {

    /**
     * This is the build property key whose value is read as the path of the Build Manifest.
     */
    public static final String BUNDLE_MANIFEST = "buildInfo.env.RBV2_MANIFEST";

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final BundleConfigService bundleConfigService;
    private final BundleSourcesPermissionValidator bundleSourcesPermissionValidator;

    /**
     * Get buildInfo for a specific build.
     *
     * @param buildName        The name of the build
     * @param buildNumber      The number of the build
     * @param buildRepo        (optional) The repo for build
     * @param buildStarted     (optional) Start time of the build
     * @param includeDependencies Include dependencies info for the build
     *
     * @return Build {@link BundleSourceBuild}
     *
     * @throws BundleException When server failed to process the request
     */
    public @NonNull BundleSourceBuild getBuild(@NonNull String buildName, @NonNull String buildNumber,
                                        @Nullable String buildRepo, @Nullable String buildStarted, boolean includeDependencies)
            throws BundleException {
        return bridgeToArtifactory.getBuild(buildName, buildNumber, buildRepo, buildStarted, includeDependencies);
    }

    /**
     * Get Build Manifest path file, if exists.
     * It is assumed that a Build Manifest is attached to a Build with key:
     * {@value BUNDLE_MANIFEST}
     *
     * @param buildName        The name of the Release Bundle build
     * @param buildNumber      The number of the Release Bundle build
     * @param buildRepo        The repo for build
     * @param buildStarted     Start time of the build
     *
     * @return The path to the Build Manifest, if present
     *
     * @throws BundleException When server failed to process the request
     */
    public @NonNull Optional<String> getBuildManifestPath(@NonNull String buildName, @NonNull String buildNumber,
                                                 @Nullable String buildRepo, @Nullable String buildStarted)
            throws BundleException {
        return bridgeToArtifactory.getBuildProperty(BUNDLE_MANIFEST, buildName, buildNumber, buildRepo, buildStarted);
    }

    /**
     * Create a linking in Artifactory between a given Build and a Release Bundle.
     *
     * @param ctx the {@link BundleVersionCreateContext} which includes repository and bundle information.
     * @param manifest The {@link BundleManifest} for the Release Bundle.
     *
     * @throws BundleException When server failed to process the request
     */
    public void attachBundleToSourceBuilds(@NonNull BundleVersionCreateContext ctx,
                                           @NonNull BundleManifest manifest) {
        // Only BUILDS sources are linked, with one attach call per listed build, including
        // repeats.
        manifest.getStatement().getPredicate().getSources().stream()
            //filter sources with builds only
            .filter(source -> source.getSourceType() == BundleSourceType.BUILDS)
            .flatMap(source -> source.getBuilds().stream())
            .forEach(build -> bridgeToArtifactory.attachReleaseBundleToBuild(createBuildInputFromModel(build),
                    ctx.getRepositoryKey(), ctx.getReleaseBundleName(), ctx.getReleaseBundleVersion()));
    }

    /**
     * Delete linking in Artifactory between a given Build and a Release Bundle.
     *
     * @param ctx the {@link BundleVersionContext} which includes repository and bundle information.
     *
     */
    public void detachBundleFromSourceBuilds(@NonNull BundleVersionContext ctx) {
        // Only bundle repository, name and version are passed, so the links to all builds of that
        // bundle version are removed together.
        bridgeToArtifactory.detachReleaseBundleFromBuilds(ctx.getRepositoryKey(), ctx.getReleaseBundleName(),
                ctx.getReleaseBundleVersion());
    }

    private static @NonNull BundleInputBuild createBuildInputFromModel(@NonNull BundlePredicateSourceBuild build) {
        return BundleInputBuild.builder()
                .buildRepo(build.getBuildRepository())
                .buildName(build.getBuildName())
                .buildNumber(build.getBuildNumber())
                .buildStarted(build.getBuildStarted()).build();
    }

    /**
     * Apply Build Manifest to a given Release Bundle Build.
     * <p>
     * In case of an error, e.g. file not found, server internal error and auth, it will throw an exception.
     *
     * @param build        Release Bundle build to which the Build Manifest will be applied
     * @param manifestPath Path to the Build Manifest on Artifactory
     *
     * @throws BundleException When server failed to process the request
     */
    public void applyBuildManifest(@NonNull BundleSourceBuild build, @NonNull String manifestPath) {
        // Read permission is checked before the existence check and before the file is read.
        bundleSourcesPermissionValidator.validateArtifactReadPermitted(manifestPath);
        validateBuildManifestExists(manifestPath);

        // The stream is closed by try-with-resources. An IOException from reading or closing it is
        // rethrown as an internal server error.
        try (InputStream input = bridgeToArtifactory.readFile(manifestPath)) {
            BundleBuildManifestModules manifestModules = BundleJsonUtils.readSnakeCase(input,
                    BundleBuildManifestModules.class);
            applyBuildManifest(build, manifestModules);
        } catch (IOException e) {
            throw BundleExceptionFactory.buildInternalServerException(e,
                    "Failed to read Release Bundle build manifest: %s", manifestPath);
        }
    }

    /**
     * Apply Build Manifest to a given Release Bundle Build.
     *
     * @param build           Release Bundle build to which the Build Manifest will be applied
     * @param manifestModules Represents the Build Manifest
     */
    private void applyBuildManifest(@NonNull BundleSourceBuild build, @NonNull BundleBuildManifestModules manifestModules) {
        // A missing or empty module list in the manifest removes all modules from the build; it
        // does not keep them all.
        if (CollectionUtils.isEmpty(manifestModules.getModules())) {
            build.setModules(List.of());
        } else {
            List<BundleSourceBuildModule> filteredModules = filterBuildModules(build, manifestModules);
            List<BundleSourceBuildModule> mergedModules = mergeBuildModules(filteredModules);
            build.setModules(mergedModules);
        }
    }

    private @NonNull List<BundleSourceBuildModule> filterBuildModules(@NonNull BundleSourceBuild build,
                                                                     @NonNull BundleBuildManifestModules manifestModules) {
        // Results follow the order of the manifest entries. Within each entry they follow the
        // order of the build modules.
        return manifestModules.getModules().stream()
                .map(manifestModule -> filterBuildModules(build, manifestModule))
                .flatMap(Collection::stream)
                .toList();
    }

    private @NonNull List<BundleSourceBuildModule> filterBuildModules(@NonNull BundleSourceBuild build,
                                                                     @NonNull BundleBuildManifestModule manifestModule) {
        // A manifest entry whose id matches no build module contributes nothing. A build module
        // matched by several entries is returned once per entry and merged afterwards.
        return build.getModules().stream()
                .filter(buildModule -> buildModule.getId().equals(manifestModule.getId()))
                .filter(buildModule -> isMatchingModuleType(manifestModule, buildModule))
                .map(buildModule -> makeFilteredBuildModule(buildModule, manifestModule))
                .toList();
    }

    private boolean isMatchingModuleType(@NonNull BundleBuildManifestModule manifestModule, @NonNull BundleSourceBuildModule buildModule) {
        // If manifest module type is provided, it must match that of the build module
        String manifestModuleType = manifestModule.getType();  //maybe empty
        // A blank manifest type matches a build module of any type.
        return StringUtils.isBlank(manifestModuleType) || manifestModuleType.equals(buildModule.getType());
    }

    private @NonNull BundleSourceBuildModule makeFilteredBuildModule(@NonNull BundleSourceBuildModule buildModule, @NonNull BundleBuildManifestModule manifestModule) {
        List<BundleSourceBuildFile> artifacts = filterBuildModuleArtifacts(buildModule, manifestModule);
        List<BundleSourceBuildFile> dependencies = filterBuildModuleDependencies(buildModule, manifestModule);
        // The totals are copied from the unfiltered module, so they can differ from the sizes of
        // the filtered lists.
        return BundleSourceBuildModule.builder()
                .id(buildModule.getId())
                .type(buildModule.getType())
                .artifacts(artifacts)
                .dependencies(dependencies)
                .artifactsTotal(buildModule.getArtifactsTotal())
                .dependenciesTotal(buildModule.getDependenciesTotal())
                .build();
    }

    private @NonNull List<BundleSourceBuildFile> filterBuildModuleArtifacts(@NonNull BundleSourceBuildModule buildModule,
                                                                   @NonNull BundleBuildManifestModule manifestModule) {
        BundleBuildManifestPatterns artifactPatterns = manifestModule.getArtifacts();
        List<BundleSourceBuildFile> artifacts = buildModule.getArtifacts();
        return filterMatchingFiles(artifacts, artifactPatterns);
    }

    private @NonNull List<BundleSourceBuildFile> filterBuildModuleDependencies(@NonNull BundleSourceBuildModule buildModule,
                                                                     @NonNull BundleBuildManifestModule manifestModule) {
        BundleBuildManifestPatterns dependencyPatterns = manifestModule.getDependencies();
        List<BundleSourceBuildFile> dependencies = buildModule.getDependencies();
        return filterMatchingFiles(dependencies, dependencyPatterns);
    }

    private @NonNull List<BundleSourceBuildFile> filterMatchingFiles(@NonNull List<BundleSourceBuildFile> files,
                                                                    @Nullable BundleBuildManifestPatterns patterns) {
        // A null patterns object keeps every file. Even then a new mutable LinkedList is returned,
        // because mergeBuildModule later appends to these lists.
        return Objects.isNull(patterns) ? new LinkedList<>(files) :
                files.stream()
                        .filter(file -> isMatchingFile(file, patterns))
                        .collect(Collectors.toCollection(LinkedList::new));
    }

    private boolean isMatchingFile(@NonNull BundleSourceBuildFile file, @NonNull BundleBuildManifestPatterns patterns) {
        List<String> include = patterns.getInclude();
        List<String> exclude = patterns.getExclude();
        // Patterns are matched against the file name only.
        return PathMatcher.matches(file.getName(), include, exclude, false);
    }

    private @NonNull List<BundleSourceBuildModule> mergeBuildModules(@NonNull List<BundleSourceBuildModule> buildModules) {
        Map<String, BundleSourceBuildModule> mergedModules = new HashMap<>();
        buildModules.forEach(module -> mergeBuildModule(module, mergedModules));
        // Several manifest entries can select the same files from one module, so duplicates are
        // removed only after all entries are merged.
        deduplicateBuildModuleFiles(mergedModules);
        // A HashMap is used, so the returned module order does not follow manifest or build order.
        return new ArrayList<>(mergedModules.values());
    }

    private static void mergeBuildModule(@NonNull BundleSourceBuildModule module, @NonNull Map<String, BundleSourceBuildModule> mergedModules) {
        // The key is the id followed by the type, so entries for the same module and type from
        // several manifest entries end up in one module. Java string concatenation turns a null
        // type into the text "null" in the key.
        String key = module.getId() + module.getType();
        if (mergedModules.containsKey(key)) {
            // Merge module's artifacts and dependencies
            BundleSourceBuildModule mergedModule = mergedModules.get(key);
            // This appends in place to the first module's lists. That works because
            // filterMatchingFiles always returns a new LinkedList, so the build's original module
            // lists are never changed.
            mergedModule.getArtifacts().addAll(module.getArtifacts());
            mergedModule.getDependencies().addAll(module.getDependencies());
        } else {
            // New module
            mergedModules.put(key, module);
        }
    }

    private void deduplicateBuildModuleFiles(@NonNull Map<String, BundleSourceBuildModule> modules) {
        modules.values().forEach(module -> {
            module.setArtifacts(deduplicateBuildFiles(module.getArtifacts()));
            module.setDependencies(deduplicateBuildFiles(module.getDependencies()));
        });
    }

    private @NonNull List<BundleSourceBuildFile> deduplicateBuildFiles(@NonNull List<BundleSourceBuildFile> files) {
        return files.stream()
                .filter(distinctByKey(this::extractDistinctBuildFileKey))
                .collect(Collectors.toCollection(LinkedList::new));
    }

    private @NonNull String extractDistinctBuildFileKey(@NonNull BundleSourceBuildFile file) {
        // Files are treated as the same when repository path plus name are equal. A file without a
        // source item is keyed by its name alone.
        return Optional.ofNullable(file.getBundleSourceItem())
                .map(BundleSourceItem::getRepoPath).orElse("")
                .concat(file.getName());
    }

    private @NonNull <T> Predicate<T> distinctByKey(@NonNull Function<? super T, ?> keyExtractor) {
        // Each call gets a new set, so every list is deduplicated on its own and the first
        // occurrence of a key is kept.
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return t -> seen.add(keyExtractor.apply(t));
    }

    private void validateBuildManifestExists(@NonNull String buildManifestPath) throws BundleNotFoundException {
        if (!bridgeToArtifactory.repositoryPathExists(buildManifestPath)) {
            throw BundleExceptionFactory.buildNotFoundException("Release Bundle build manifest not found: %s",
                    buildManifestPath);
        }
    }

    /**
     * Save BundleToBuild hints based on request body
     *
     * @param ctx {@link BundleVersionCreateContext}
     * @param request {@link InternalCreateBundleRequest}
     */
    public void updateBundleToBuildHints(@NonNull BundleVersionCreateContext ctx, @NonNull InternalCreateBundleRequest request){
        List<BundleInputBuildModel> builds = collectInputBuilds(request);
        // The asynchronous update is skipped when the request names no builds.
        if(!builds.isEmpty()){
            bundleConfigService.updateBundleBuildRelationsAsync(builds, ctx.getReleaseBundleName());
        }
    }

    /**
     * Save BundleToBuild hints based on calculated Bundle Manifest
     *
     * @param ctx {@link BundleVersionCreateContext}
     * @param manifest {@link BundleManifest}
     */
    public void updateBundleToBuildHints(@NonNull BundleVersionCreateContext ctx, @NonNull BundleManifest manifest){
        List<BundleInputBuildModel> builds = manifest.getStatement().getPredicate().getSources().stream()
                //filter sources with builds only
                .filter(source -> source.getSourceType() ==  BundleSourceType.BUILDS)
                .flatMap(source -> source.getBuilds().stream())
                .map(BundleBuildService::toInputBuildModel)
                .toList();
        // The asynchronous update is skipped when the manifest lists no builds.
        if(!builds.isEmpty()){
            bundleConfigService.updateBundleBuildRelationsAsync(builds, ctx.getReleaseBundleName());
        }
    }

    private static @NonNull BundleInputBuildModel toInputBuildModel(@NonNull BundlePredicateSourceBuild source) {
        return BundleInputBuildModel.builder()
                .buildName(source.getBuildName())
                .buildNumber(source.getBuildNumber())
                .buildRepository(source.getBuildRepository())
                .buildStarted(source.getBuildStarted())
                .build();
    }

    private @NonNull List<BundleInputBuildModel> collectInputBuilds(@NonNull InternalCreateBundleRequest request) {
        // Only sources whose payload is a BundleInputBuildsModel are collected; other source kinds
        // are ignored.
        return request.getSources().stream()
                .map(InnerSource::getSource)
                .filter(source -> source instanceof BundleInputBuildsModel)
                .map(BundleInputBuildsModel.class::cast)
                .flatMap(builds -> builds.getBuilds().stream())
                .toList();
    }
}
