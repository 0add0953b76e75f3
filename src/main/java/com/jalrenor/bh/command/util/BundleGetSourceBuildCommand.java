/*
 * Gathers the modules of a build, and of builds nested in it as modules of type "build", into
 * views of the files that resolve to source items. One shared set is passed down a recursive walk
 * that checks read permission and fetches each build. The walk records file totals, applies a
 * build manifest when one exists, converts the modules and recurses into nested builds. Afterwards
 * the "build" modules themselves are dropped, and the response tells whether a manifest was
 * applied at any level.
 */
package com.jalrenor.bh.command.util;

import com.jalrenor.bh.acl.consumer.model.BundleSourceItem;
import com.jalrenor.bh.acl.consumer.model.build.BundleSourceBuild;
import com.jalrenor.bh.acl.consumer.model.build.BundleSourceBuildFile;
import com.jalrenor.bh.acl.consumer.model.build.BundleSourceBuildModule;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputBuildModel;
import com.jalrenor.bh.resource.model.response.util.BundleSourceBuildResponse;
import com.jalrenor.bh.resource.model.response.util.element.BundleSourceBuildFileView;
import com.jalrenor.bh.resource.model.response.util.element.BundleSourceBuildModuleView;
import com.jalrenor.bh.service.BundleBuildService;
import com.jalrenor.bh.util.BundleBuildUtils;
import com.jalrenor.bh.util.BundlePathUtils;
import com.jalrenor.bh.validator.permissions.BundleSourcesPermissionValidator;

import jakarta.annotation.Nullable;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;

@RequiredArgsConstructor
public class BundleGetSourceBuildCommand {

	private final BundleBuildService bundleBuildService;
	private final BundleSourcesPermissionValidator bundleSourcesPermissionValidator;

	/**
	 * The build repository may be null and is reused unchanged for every nested build.
	 */
	@NonNull
	public BundleSourceBuildResponse get(
			@NonNull String buildName,
			@NonNull String buildNumber,
			@Nullable String buildRepo,
			@NonNull String buildStarted,
			boolean includeDependencies)
			throws BundleException {
		Set<BundleSourceBuildModuleView> buildModuleViews = new LinkedHashSet<>();

		// Collect build modules and apply manifest if it exists. Indicate if the manifest was applied.
		boolean isManifestApplied =
				collectBuildModulesView(buildModuleViews, buildName, buildNumber, buildRepo, buildStarted, includeDependencies);

		// Filter out build modules of type "build".
		buildModuleViews = filterBuildModuleType(buildModuleViews);

		return BundleSourceBuildResponse.builder()
				.manifestApplied(isManifestApplied)
				.modules(buildModuleViews)
				.build();
	}

	/**
	 * The "build" modules were needed during collection to drive the recursion but are not
	 * returned. The result is a new set from Collectors.toSet, which makes no ordering promise.
	 */
	@NonNull
	private Set<BundleSourceBuildModuleView> filterBuildModuleType(
			@NonNull Set<BundleSourceBuildModuleView> buildModuleViews) {
		return buildModuleViews.stream()
				.filter(buildModuleView -> !"build".equals(buildModuleView.getType()))
				.collect(Collectors.toSet());
	}

	/**
	 * Adds this build's module views to the shared set and returns whether a manifest was applied
	 * here or in any nested build. A build with no modules adds nothing and returns false without
	 * looking for a manifest.
	 */
	private boolean collectBuildModulesView(
			@NonNull Set<BundleSourceBuildModuleView> buildModuleViews,
			@NonNull String buildName,
			@NonNull String buildNumber,
			@Nullable String buildRepo,
			@Nullable String buildStarted,
			boolean includeDependencies) {

		boolean isManifestApplied = false;

		// Check that the user may read the build
		bundleSourcesPermissionValidator.validateBuildReadPermitted(BundlePathUtils.buildBuildNamePath(buildName, buildRepo));

		// Get the build information
		BundleSourceBuild build = bundleBuildService.getBuild(buildName, buildNumber, buildRepo, buildStarted, includeDependencies);
		if (build.getModules().isEmpty()) {
			return isManifestApplied;
		}

		// Update artifacts and dependencies total for each module
		updateFilesTotal(build);

		// Apply manifest
		isManifestApplied = applyBuildManifest(build, buildName, buildNumber, buildRepo, buildStarted);

		// Convert the model into a readable view
		toSourceBuildModuleView(buildModuleViews, build, includeDependencies);

		// handle compound build modules (RECURSION)
		for (BundleSourceBuildModule buildModule : build.getModules()) {
			// A "build" module stands for another build whose name, number and start time come
			// from the module, while the parent's repository is kept. The OR keeps the flag true
			// once any level applied a manifest.
			if ("build".equals(buildModule.getType())) {
				BundleInputBuildModel aggregatedBuild = BundleBuildUtils.createParentBuildByModule(buildModule);

				// Collect build modules view - update isManifestApplied if it was already applied
				isManifestApplied |= collectBuildModulesView(buildModuleViews, aggregatedBuild.getBuildName(),
						aggregatedBuild.getBuildNumber(), buildRepo, aggregatedBuild.getBuildStarted(), includeDependencies);
			}
		}
		return isManifestApplied;
	}

	/**
	 * Looks for a manifest for this exact build and, if one exists, has the build service apply it
	 * to the fetched build; returns true only when a manifest path was found.
	 */
	private boolean applyBuildManifest(
			@NonNull BundleSourceBuild build,
			@NonNull String buildName,
			@NonNull String buildNumber,
			@Nullable String buildRepo,
			@Nullable String buildStarted) {
		Optional<String> manifestPath = bundleBuildService.getBuildManifestPath(buildName, buildNumber, buildRepo, buildStarted);
		manifestPath.ifPresent(path -> bundleBuildService.applyBuildManifest(build, path));
		return manifestPath.isPresent();
	}

	/**
	 * A null or empty list counts as zero, so every module has both totals set before conversion
	 * reads them.
	 */
	private void updateFilesTotal(@NonNull BundleSourceBuild build) {
		build.getModules().forEach(module -> {
			module.setArtifactsTotal(
					CollectionUtils.isEmpty(module.getArtifacts()) ? 0 : module.getArtifacts().size());
			module.setDependenciesTotal(
					CollectionUtils.isEmpty(module.getDependencies()) ? 0 : module.getDependencies().size());
		});
	}

	private void toSourceBuildModuleView(
			@NonNull Set<BundleSourceBuildModuleView> buildModuleViews,
			@NonNull BundleSourceBuild build,
			boolean includeDependencies) {

		// Convert BundleSourceBuildModule to a readable BundleSourceBuildModuleView
		build.getModules().stream()
				.map(buildModule -> buildSourceBuildModuleView(buildModule, includeDependencies))
				.forEach(buildModuleViews::add);
	}

	/**
	 * Totals count every file, while included counts only files with a source item. Dependencies
	 * count as included only when includeDependencies is set. Three artifacts of which two resolve
	 * give artifactsTotal 3 and artifactsIncluded 2. The dependency view list is built whatever
	 * the flag.
	 */
	@NonNull
	private BundleSourceBuildModuleView buildSourceBuildModuleView(
			@NonNull BundleSourceBuildModule module,
			boolean includeDependencies) {
		// Count the included artifacts and dependencies (files that have a source item).
		Integer artifactsTotal = module.getArtifactsTotal();
		Integer artifactsIncluded = countArtifactsIncluded(module);
		Integer dependenciesTotal = module.getDependenciesTotal();
		Integer dependenciesIncluded = countDependenciesIncluded(module, includeDependencies);
		return BundleSourceBuildModuleView.builder()
				.id(module.getId())
				.type(module.getType())
				.artifactsIncluded(artifactsIncluded)
				.artifactsTotal(artifactsTotal)
				.dependenciesIncluded(dependenciesIncluded)
				.dependenciesTotal(dependenciesTotal)
				.artifacts(buildBundleSourceBuildFileView(module.getArtifacts()))
				.dependencies(buildBundleSourceBuildFileView(module.getDependencies()))
				.build();
	}

	/**
	 * A null list becomes empty and files without a source item are left out, so for artifacts the
	 * list length matches artifactsIncluded.
	 */
	@NonNull
	private List<BundleSourceBuildFileView> buildBundleSourceBuildFileView(@Nullable List<BundleSourceBuildFile> buildFiles) {
		return Optional.ofNullable(buildFiles).orElseGet(List::of).stream()
				.filter(file -> Objects.nonNull(file.getBundleSourceItem()))
				.map(BundleGetSourceBuildCommand::buildSourceBuildFile)
				.toList();
	}

	/**
	 * Callers filter out files without a source item first; requireNonNull makes a missed filter
	 * fail here with a NullPointerException.
	 */
	@NonNull
	private static BundleSourceBuildFileView buildSourceBuildFile(@NonNull BundleSourceBuildFile file) {
		BundleSourceItem sourceItem = file.getBundleSourceItem();
		Objects.requireNonNull(sourceItem);
		return BundleSourceBuildFileView.builder()
				.name(file.getName())
				.path(sourceItem.getRepoPath())
				.packageType(sourceItem.getPackageType())
				.checksum(sourceItem.getChecksum())
				.sourceRepositoryKey(sourceItem.getSourceRepositoryKey())
				.properties(sourceItem.getProperties())
				.size(sourceItem.getSize())
				.build();
	}

	private static int countArtifactsIncluded(@NonNull BundleSourceBuildModule module) {
		List<BundleSourceBuildFile> artifacts = module.getArtifacts();
		return CollectionUtils.isEmpty(artifacts) ? 0 : countResolvableFiles(artifacts);
	}

	private static int countDependenciesIncluded(@NonNull BundleSourceBuildModule module, boolean includeDependencies) {
		List<BundleSourceBuildFile> dependencies = module.getDependencies();
		return includeDependencies && !CollectionUtils.isEmpty(dependencies) ? countResolvableFiles(dependencies) : 0;
	}

	/**
	 * Uses the same non-null source item test as the file view list.
	 */
	private static int countResolvableFiles(@NonNull List<BundleSourceBuildFile> files) {
		return (int) files.stream().map(BundleSourceBuildFile::getBundleSourceItem).filter(Objects::nonNull).count();
	}
}
