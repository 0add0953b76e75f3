/*
 * Gathers the source items and builds of a bundle-creation request from all its sources and merges
 * them into one sorted result. Sources are sorted by type and each is dispatched to the collector
 * for its type. All collectors share one id counter and one grouped-error object. Each source's
 * items get package metadata, pass the include and exclude filters, and are merged by repository
 * path. Emptiness and collisions are then validated over the merged set, the gathered errors are
 * enforced, and metadata is applied again before the final sort.
 */
package com.jalrenor.bh.command.bundle.collectors;

import com.google.common.annotations.VisibleForTesting;
import com.jalrenor.bh.acl.consumer.model.BundleSourceItem;
import com.jalrenor.bh.acl.consumer.model.build.BundleSourceBuild;
import com.jalrenor.bh.acl.error.group.BundleGroupedErrors;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.model.enums.type.BundleSourceType;
import com.jalrenor.bh.model.source.BundleSourceData;
import com.jalrenor.bh.resource.model.request.bundle.InnerSource;
import com.jalrenor.bh.resource.model.request.bundle.InternalCreateBundleRequest;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputBuildModel;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputBuildsModel;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleSourceFilter;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleSourceFilters;
import com.jalrenor.bh.service.BundlePackageService;
import com.jalrenor.bh.service.BundleSysConfigService;
import com.jalrenor.bh.util.BundleSortUtils;
import com.jalrenor.bh.validator.BundleSourceValidator;

import java.beans.ConstructorProperties;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.common.PathMatcher;
import org.springframework.util.CollectionUtils;

/**
 * Collects source items, builds, etc. from sources.
 * Uses decompositions by types, because in entity {@link com.jalrenor.bh.resource.model.request.bundle.InnerSource}
 * is generic, and we cannot select exact constructor/method by runtime.
 */
@Slf4j
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties(
		{"bundleSysConfigService", "bundlePackageService", "bundleSourceCollectorAql", "bundleSourceCollectorArtifacts", "bundleSourceCollectorBuilds", "bundleSourceCollectorBundles", "bundleSourceCollectorPackages", "bundleSourceValidator"})))
public class BundleSourceDataCollector {

	BundleSysConfigService bundleSysConfigService;

	BundlePackageService bundlePackageService;

	BundleSourceCollectorAql bundleSourceCollectorAql;

	BundleSourceCollectorArtifacts bundleSourceCollectorArtifacts;

	BundleSourceCollectorBuilds bundleSourceCollectorBuilds;

	BundleSourceCollectorBundles bundleSourceCollectorBundles;

	BundleSourceCollectorPackages bundleSourceCollectorPackages;

	BundleSourceValidator bundleSourceValidator;

	@NonNull
	public BundleSourceData collectBundleSourceData(
			@NonNull BundleVersionCreateContext ctx, @NonNull List<InnerSource<?>> sources,
			@NonNull BundleSourceFilters filters
	) {
		// One counter for the whole request keeps source ids distinct across all sources and
		// types.
		var sourceId = new BundleSourceId();
		var sourceBuilds = new HashSet<BundleSourceBuild>();
		// Starts true for zero or one source; below, it can only be narrowed by sources that still
		// have items after filtering.
		var singleSource = sources.size() < 2;
		var repoPathsToSourceItems = new HashMap<String, BundleSourceItem>();
		var errorsLimit = bundleSysConfigService.getLifecycleErrorsGroupLimit();
		// Errors from every source and validation step accumulate here, bounded by the configured
		// group limit, and are only enforced after collision resolution.
		var errors = new BundleGroupedErrors(errorsLimit, ctx.isFailFast());
		// Processing order matters: when two sources yield the same repository path, the item from
		// the source processed first is the one kept.
		for (var source : BundleSortUtils.sortByType(sources)) {
			var sourceData = collectSourceDataByType(ctx, source, sourceId, errors);
			var sourceItems = sourceData.getSourceItems();
			// Metadata comes before filtering because the filters match on package type, name and
			// version.
			sourceItems = bundlePackageService.populatePackageMetadata(ctx, sourceItems);
			sourceItems = filterSourceItems(filters, sourceItems);
			for (var sourceItem : sourceItems) {
				// A path seen for the first time maps to the item itself; a later item with the
				// same path only adds its source ids to the kept one. For example, path a/x from
				// source 1 and again from source 2 leaves one item carrying both ids.
				repoPathsToSourceItems.computeIfAbsent(sourceItem.getRepoPath() , key -> sourceItem)
						.getSourceIds().addAll(sourceItem.getSourceIds());
			}
			// A source whose items were all filtered out adds no builds and does not change the
			// single-source result.
			if (!sourceItems.isEmpty()) {
				sourceBuilds.addAll(sourceData.getSourceBuilds());
				singleSource &= sourceData.isSingleSource();
			}
		}
		Set<BundleSourceItem> sourceItems = new HashSet<>(repoPathsToSourceItems.values());
		// This check runs on the merged set, so it fails only when no source has any item left
		// after filtering.
		BundleSourceValidator.validateSourceItemsNotEmpty(ctx, sourceItems, errors);
		sourceItems = bundleSourceValidator.resolveSourceItemsCollisions(ctx, sourceItems, errors);
		// Validation and collision problems, plus those raised by the per-type collectors, are
		// enforced together at this point.
		errors.requireEmpty();
		logIncludeDependenciesUsage(ctx, sources);
		log.info("Collected {} source items and {} source builds for bundle {}",
				sourceItems.size(), sourceBuilds.size(), ctx.getNameAndVersion());
		// Metadata is applied again because collision resolution may have returned a different set
		// of items.
		sourceItems = bundlePackageService.populatePackageMetadata(ctx, sourceItems);
		sourceItems = BundleSortUtils.sortBundleSourceItems(sourceItems);
		log.trace("Collected source items with package metadata: {}", sourceItems);
		return BundleSourceData.builder()
				.sourceItems(sourceItems)
				.sourceBuilds(sourceBuilds)
				.singleSource(singleSource)
				.build();
	}

	/**
	 * Collects the source data of a create request: from its sources, or with the collector of an older create
	 * command, whose items are the request's single source.
	 */
	@NonNull
	public BundleSourceData collectBundleSourceData(
			@NonNull BundleVersionCreateContext ctx, @NonNull InternalCreateBundleRequest request
	) {
		// Without a collector the request's sources and filters are used; otherwise the sources
		// are not consulted at all.
		if (request.getCollector() == null) {
			return collectBundleSourceData(ctx, request.getSources(), request.getFilters());
		}
		return BundleSourceData.builder().sourceItems(request.getCollector().collectBundleSourceItems()).build();
	}

	@NonNull
	private BundleSourceData collectSourceDataByType(
			@NonNull BundleVersionCreateContext ctx, @NonNull InnerSource<?> input, @NonNull BundleSourceId sourceId,
			@NonNull BundleGroupedErrors errors) {
		// The switch expression must cover every source type, so a new constant needs its own case
		// here. The raw cast lets each typed collector accept the wildcard source.
		return switch (input.getSourceType()) {
			case AQL -> bundleSourceCollectorAql.collectData(ctx, (InnerSource) input, sourceId, errors);
			case BUILDS -> bundleSourceCollectorBuilds.collectData(ctx, (InnerSource) input, sourceId, errors);
			case ARTIFACTS -> bundleSourceCollectorArtifacts.collectData(ctx, (InnerSource) input, sourceId, errors);
			case RELEASE_BUNDLES -> bundleSourceCollectorBundles.collectData(ctx, (InnerSource) input, sourceId, errors);
			case PACKAGES -> bundleSourceCollectorPackages.collectData(ctx, (InnerSource) input, sourceId, errors);
		};
	}

	@NonNull
	@VisibleForTesting
	public Set<BundleSourceItem> filterSourceItems(
			@NonNull BundleSourceFilters filters, @NonNull Set<BundleSourceItem> sourceItems) {
		// Inclusion is applied first, then exclusion on its result. For example, an include
		// pattern for docker and an exclude for one path keeps every docker item except the one at
		// that path.
		sourceItems = filterSourceItems(sourceItems, filters.getIncluded(), this::isIncludedByAnyFilter);
		sourceItems = filterSourceItems(sourceItems, filters.getExcluded(), this::isNotExcludedByAllFilters);
		return sourceItems;
	}

	@NonNull
	private Set<BundleSourceItem> filterSourceItems(
			@NonNull Set<BundleSourceItem> sourceItems, @NonNull List<BundleSourceFilter> filters,
			@NonNull BiPredicate<BundleSourceItem, List<BundleSourceFilter>> predicate) {
		// A null or empty filter list keeps every item, returned in a new set so callers never
		// share the input set.
		return CollectionUtils.isEmpty(filters) ? new HashSet<>(sourceItems) : sourceItems.stream()
				.filter(sourceItem -> predicate.test(sourceItem, filters))
				.collect(Collectors.toCollection(HashSet::new));
	}

	private boolean isIncludedByAnyFilter(
			@NonNull BundleSourceItem sourceItem, @NonNull List<BundleSourceFilter> filters) {
		// An item passes inclusion if at least one filter matches it.
		return filters.stream().anyMatch(filter -> isMatchingSourceItem(sourceItem, filter));
	}

	private boolean isNotExcludedByAllFilters(
			@NonNull BundleSourceItem sourceItem, @NonNull List<BundleSourceFilter> filters) {
		// An item survives exclusion only if no exclude filter matches it.
		return filters.stream().noneMatch(filter -> isMatchingSourceItem(sourceItem, filter));
	}

	private boolean isMatchingSourceItem(@NonNull BundleSourceItem sourceItem, @NonNull BundleSourceFilter filter) {
		// All five fields must match, but a blank field in the filter matches anything. A filter
		// giving only packageType docker therefore matches every docker item, whatever its path or
		// checksum.
		return isMatchingPattern(sourceItem::getRepoPath, filter::getPath) &&
				isMatchingPattern(sourceItem::getChecksum, filter::getSha256) &&
				isMatchingPattern(sourceItem::getPackageType, filter::getPackageType) &&
				isMatchingPattern(sourceItem::getPackageName, filter::getPackageName) &&
				isMatchingPattern(sourceItem::getPackageVersion, filter::getPackageVersion);
	}

	private boolean isMatchingPattern(
			@NonNull Supplier<String> valueSupplier, @NonNull Supplier<String> patternSupplier) {
		var pattern = patternSupplier.get();
		// The pattern is the only include pattern and there are no excludes, so the result depends
		// on that one pattern alone.
		return StringUtils.isBlank(pattern) || PathMatcher.matches(valueSupplier.get(), List.of(pattern), List.of(), false);
	}

	private void logIncludeDependenciesUsage(
			@NonNull BundleVersionCreateContext ctx, @NonNull List<InnerSource<?>> sources) {
		// This counts builds, not sources: two BUILDS sources with three dependency-including
		// builds in total give 3. A source with a null builds list counts as none, and sources
		// whose model is not a builds model are skipped.
		long count = sources.stream()
				.filter(s -> s.getSourceType() == BundleSourceType.BUILDS)
				.map(InnerSource::getSource)
				.filter(BundleInputBuildsModel.class::isInstance)
				.map(BundleInputBuildsModel.class::cast)
				.flatMap(m -> m.getBuilds() == null ? Stream.empty() : m.getBuilds().stream())
				.filter(BundleInputBuildModel::isIncludeDependencies)
				.count();
		// Nothing is logged when no build asks for dependencies.
		if (count > 0) {
			log.info("Release bundle {} includes dependencies for {} build(s)", ctx.getNameAndVersion(), count);
		}
	}

}
