/*
 * Builds the source items for a packages source of a bundle request. Each requested package (name,
 * version, type, repository key) is looked up through the bridge, and the results are merged into
 * one set. That set is then checked for emptiness, read permission and repository type, optionally
 * extended with Docker layers, and stamped with source ids. The caller passes in the id counter
 * and the grouped-error object, and every collector in a request shares them, so ids stay unique
 * across sources and errors are reported together.
 */
package com.jalrenor.bh.command.bundle.collectors;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.consumer.model.BundleSourceItem;
import com.jalrenor.bh.acl.error.group.BundleGroupedErrors;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.model.source.BundleSourceData;
import com.jalrenor.bh.resource.model.request.bundle.InnerSource;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputPackageModel;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputPackagesModel;
import com.jalrenor.bh.service.BundleGatherArtifactsService;
import com.jalrenor.bh.validator.BundleSourceRepositoryValidator;
import com.jalrenor.bh.validator.BundleSourceValidator;
import com.jalrenor.bh.validator.permissions.BundleSourcesPermissionValidator;

import java.beans.ConstructorProperties;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"bridgeToArtifactory", "gatherArtifactsService", "sourceRepositoryValidator", "permissionValidator"})))
public class BundleSourceCollectorPackages implements BundleSourceCollector<BundleInputPackagesModel> {

	BundleArtifactoryConsumerBridge bridgeToArtifactory;

	BundleGatherArtifactsService gatherArtifactsService;

	BundleSourceRepositoryValidator sourceRepositoryValidator;

	BundleSourcesPermissionValidator permissionValidator;

	@NonNull
	@Override
	public BundleSourceData collectData(
			@NonNull BundleVersionCreateContext ctx, @NonNull InnerSource<BundleInputPackagesModel> input,
			@NonNull BundleSourceId sourceId, @NonNull BundleGroupedErrors errors) {
		// The shared counter starts at 0 and pre-increments, so the first source handled in a
		// request gets id 1, the next gets 2, and so on.
		input.getSource().setSourceId(sourceId.nextId());
		var sourceItems = collectByPackageVersions(input);
		BundleSourceValidator.validateSourceItemsNotEmpty(ctx, sourceItems, errors);
		sourceItems = validateSourceItemsReadPermitted(sourceItems, permissionValidator, errors);
		sourceRepositoryValidator.validateRepositoryType(sourceItems, errors);
		// Layers are added after the three checks, so those checks see only the items found by
		// package lookup; the layer items still get source ids in the next step.
		sourceItems = resolveOciLayersForPackages(sourceItems, input);
		populateSourceIds(sourceItems, sourceId);
		return BundleSourceData.builder().sourceItems(sourceItems).build();
	}

	@NonNull
	private Set<BundleSourceItem> resolveOciLayersForPackages(
			@NonNull Set<BundleSourceItem> sourceItems, @NonNull InnerSource<BundleInputPackagesModel> input) {
		// When resolution is skipped, the same set is returned. Otherwise a new set holds the
		// package items plus the layers gathered for them, and an item present in both collapses
		// to one by its equality.
		return input.isSkipDockerManifestResolution() ? sourceItems : Stream.concat(
						sourceItems.stream(), gatherArtifactsService.collectListDockerLayers(sourceItems).stream())
				.collect(Collectors.toSet());
	}

	@NonNull
	private Set<BundleSourceItem> collectByPackageVersions(@NonNull InnerSource<BundleInputPackagesModel> input) {
		// Each package's lookup yields its own set; flattening into one set means an item returned
		// for two listed packages appears once.
		return input.getSource().getPackages().stream()
				.map(this::collectByPackageVersion)
				.flatMap(Collection::stream)
				.collect(Collectors.toSet());
	}

	@NonNull
	private Set<BundleSourceItem> collectByPackageVersion(@NonNull BundleInputPackageModel packageVersion) {
		// All four fields of the input package go to the bridge as they are; this class does no
		// blank or null checks on them.
		return bridgeToArtifactory.collectBundleSourceItemsByPackage(
				packageVersion.getPackageName(), packageVersion.getPackageVersion(), packageVersion.getPackageType(),
				packageVersion.getRepositoryKey());
	}

}
