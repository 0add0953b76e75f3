package com.jalrenor.bh.command.bundle.create.base;

import com.jalrenor.bh.acl.consumer.model.BundleSourceItem;
import com.jalrenor.bh.acl.consumer.model.build.BundleSourceBuild;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.command.bundle.collectors.BundleSourceCollectorAql;
import com.jalrenor.bh.command.bundle.collectors.BundleSourceCollectorArtifacts;
import com.jalrenor.bh.command.bundle.collectors.BundleSourceCollectorBuilds;
import com.jalrenor.bh.command.bundle.collectors.BundleSourceCollectorBundles;
import com.jalrenor.bh.command.bundle.collectors.BundleSourceCollectorPackages;
import com.jalrenor.bh.command.bundle.collectors.BundleSourceId;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.metrics.BundleMetricsRegistry;
import com.jalrenor.bh.metrics.backoffice.BundleBackofficeMetricLogger;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.manifest.BundleManifest;
import com.jalrenor.bh.model.manifest.model.predicate.BundlePredicate;
import com.jalrenor.bh.model.manifest.model.predicate.BundlePredicateSource;
import com.jalrenor.bh.model.source.BundleSourceData;
import com.jalrenor.bh.resource.model.request.bundle.InnerSource;
import com.jalrenor.bh.resource.model.request.bundle.InternalCreateBundleRequest;
import com.jalrenor.bh.service.BundleBuildService;
import com.jalrenor.bh.service.BundleConfigService;
import com.jalrenor.bh.service.BundleCopyService;
import com.jalrenor.bh.service.BundleDescriptorService;
import com.jalrenor.bh.service.BundlePackageService;
import com.jalrenor.bh.service.dao.BundleArtifactRecordService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.service.manifest.BundleManifestService;
import com.jalrenor.bh.service.webhook.BundleEventPublisherService;
import com.jalrenor.bh.util.BundleLoggingUtils;
import com.jalrenor.bh.util.BundleSortUtils;
import com.jalrenor.bh.validator.BundleSourceValidator;

import jakarta.annotation.Nullable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.transaction.annotation.Transactional;

/**
 * A dedicated command block for the transactional creation of the Release Bundle
 * manifest and its associated files.
 * The command is called from the parent command as either asynchronously or
 * synchronously.
 * <p>
 * The whole creation runs within a single transaction.
 */
@Slf4j
@RequiredArgsConstructor
public class BundleCreateTxCommand {

    // Dependencies
    private final BundleCopyService bundleCopyService;
    private final BundleRecordService bundleRecordService;
    private final BundleConfigService bundleConfigService;
    private final BundleArtifactRecordService bundleArtifactRecordService;
    private final BundleEventPublisherService bundleEventPublisherService;
    private final BundleDescriptorService bundleDescriptorService;
    private final BundleMetricsRegistry bundleMetricsRegistry;
    private final BundleManifestService bundleManifestService;
    private final BundlePackageService bundlePackageService;
    private final BundleBuildService bundleBuildService;
    private final BundleBackofficeMetricLogger metricLogger;
    private final BundleSourceCollectorAql bundleSourceCollectorAql;
    private final BundleSourceCollectorArtifacts bundleSourceCollectorArtifacts;
    private final BundleSourceCollectorBuilds bundleSourceCollectorBuilds;
    private final BundleSourceCollectorBundles bundleSourceCollectorBundles;
    private final BundleSourceCollectorPackages bundleSourceCollectorPackages;

    /**
     * Core transactional logic for creating a Release Bundle.
     * <p>
     * On failure the state record is marked as failed, a failure event is published
     * and the exception is rethrown.
     *
     * @param ctx     The Release Bundle version creation context
     * @param request The Release Bundle creation request
     * @param bundleId     The ID of the existing state record to update
     * @throws BundleException On failures related to source resolution, manifest generation, or data persistence.
     */
    @Transactional
    public void createTx(@NonNull BundleVersionCreateContext ctx,
                         @NonNull InternalCreateBundleRequest request,
                         @NonNull Long bundleId) throws BundleException {
        // Start time for the creation duration reported in metrics. System.nanoTime measures
        // elapsed time only, not wall-clock time.
        long started = System.nanoTime();
        String repoKey = ctx.getRepositoryKey();
        String bundleName = ctx.getReleaseBundleName();
        // Declared outside the try so the failure path can report whatever items were collected.
        BundleSourceData sourceData = null;
        // Artifact records, the Xray SHA-256 and the sources all come from the manifest, so they
        // must follow it. The completed event is published only after the record is completed and
        // builds are attached. Any RuntimeException, including BundleException and one thrown
        // after the completed event, goes through the failure path.
        try {
            // Published inside the try, so a failure to publish it still marks the record as
            // failed and publishes a failed event.
            bundleEventPublisherService.publishBundleStartedEvent(ctx);

            // Collect and validate source items
            sourceData = collectBundleSourceData(ctx, request);

            // Copy source files to the bundle storage location
            bundleCopyService.copyBundleSourceItems(ctx, sourceData.getSourceItems());

            // Build the manifest
            BundleManifest manifest = bundleManifestService.createBundleManifest(ctx, request, sourceData);

            // Copy build manifests
            bundleCopyService.copyBuildManifests(ctx, manifest);

            // Associate the signing key with the bundle
            bundleConfigService.updateAssociatedSigningKey(ctx.getSigningKeyName(), bundleName, repoKey);

            // Create BundleArtifactRecord entries for each subject in the manifest
            bundleArtifactRecordService.createBundleArtifactRecords(bundleId, manifest);

            // Calculate the Xray SHA-256 of the bundle
            String xraySha256 = bundleDescriptorService.calculateBundleXraySha256(manifest);

            // Extract sources
            List<BundlePredicateSource> sources = ((BundlePredicate) manifest.getStatement().getPredicate())
                    .getSources();

            // Populate the state record with the Xray SHA-256 and sources
            bundleRecordService.completeBundleRecord(bundleId, xraySha256, sources);

            // Attach bundle to source builds
            bundleBuildService.attachBundleToSourceBuilds(ctx, manifest);

            // Update bundle to build hints
            bundleBuildService.updateBundleToBuildHints(ctx, request);

            // Publish completion event
            bundleEventPublisherService.publishBundleCompletedEvent(ctx);

            // Report creation metrics
            bundleMetricsRegistry.reportBundleCreated(started, ctx, request, manifest);

            // Report creation metric log
            metricLogger.logCreationMetrics(ctx, request, bundleId, "success", sourceData.getSourceItems());
        } catch (RuntimeException e) {
            // Get the public error message
            String eventMessage = BundleLoggingUtils.getPublicErrorMessage(e);

            // Mark the state record as failed
            bundleRecordService.updateBundleRecordTx(bundleId, EventStatus.FAILED, eventMessage);

            // Publish failed event
            bundleEventPublisherService.publishBundleFailedEvent(ctx, eventMessage);

            // Report creation metric log
            metricLogger.logCreationMetrics(ctx, request, bundleId, "failed", getSourceItems(sourceData));

            // Rethrow so the transaction is rolled back
            throw e;
        }
    }

    /**
     * Collects the source data of all the sources in the request, merges source items
     * with the same repo path, validates them and populates their package metadata.
     */
    @NonNull
    private BundleSourceData collectBundleSourceData(@NonNull BundleVersionCreateContext ctx,
                                                     @NonNull InternalCreateBundleRequest request) {
        // Shared source identifier generator
        BundleSourceId sourceId = new BundleSourceId();

        // Collect unique source builds, for post-creation entities creation
        Set<BundleSourceBuild> sourceBuilds = new HashSet<>();

        // Track whether the request resolves to a single source
        boolean singleSource = request.getSources().size() < 2;

        // Helper map to track duplicate source items
        Map<String, BundleSourceItem> repoPathsToSourceItems = new HashMap<>();

        // Collect the sources, sorted by type
        for (InnerSource<?> source : BundleSortUtils.sortByType(request.getSources())) {
            // Parse source type and collect data
            BundleSourceData sourceData = collectSourceDataByType(ctx, source, sourceId);

            // Merge source items with the same repo path, combining their source IDs
            for (BundleSourceItem sourceItem : sourceData.getSourceItems()) {
                // computeIfAbsent keeps the first item seen for a repo path and merges the source
                // IDs of later items into it; other fields of later items are dropped. For
                // example, if two sources both yield repo/a.jar, one with ID 1 and one with ID 2,
                // a single item remains carrying both IDs. Sources are iterated sorted by type, so
                // the type order decides which item is kept.
                repoPathsToSourceItems.computeIfAbsent(sourceItem.getRepoPath(), key -> sourceItem)
                        .getSourceIds().addAll(sourceItem.getSourceIds());
            }

            // Merge source builds for all collections
            sourceBuilds.addAll(sourceData.getSourceBuilds());

            // Single source only if every collected source is single source
            singleSource &= sourceData.isSingleSource();
        }

        // Get list of all resolved source items
        Set<BundleSourceItem> sourceItems = new HashSet<>(repoPathsToSourceItems.values());

        // Validate source items list is not empty
        BundleSourceValidator.validateSourceItemsNotEmpty(sourceItems);

        // Validate that none of the artifacts collide
        sourceItems = BundleSourceValidator.validateSourceItemsNoCollisions(sourceItems);

        // Log the number of collected source items and builds
        log.info("Collected {} source items and {} source builds for bundle {}",
                 sourceItems.size(), sourceBuilds.size(), ctx.getNameAndVersion());

        // Get package metadata for each source item, after the source resolution
        sourceItems = bundlePackageService.populatePackageMetadata(sourceItems);

        // Sort the source items
        sourceItems = BundleSortUtils.sortBundleSourceItems(sourceItems);

        // Trace log the collected source items
        log.trace("Collected source items with package metadata: {}", sourceItems);

        // Build and return the source data
        return BundleSourceData.builder()
                .sourceItems(sourceItems)
                .sourceBuilds(sourceBuilds)
                .singleSource(singleSource)
                .build();
    }

    /**
     * Dispatches to the correct source collector based on the type of the source.
     *
     * @param ctx      The Release Bundle version creation context
     * @param input    The source input provided by the user
     * @param sourceId The source identifier generator
     * @return The collected source data result from the collector
     */
    @NonNull
    private BundleSourceData collectSourceDataByType(@NonNull BundleVersionCreateContext ctx,
                                                     @NonNull InnerSource<?> input,
                                                     @NonNull BundleSourceId sourceId) {
        // The switch expression has no default, so adding a source type constant stops compilation
        // until a collector is handled here. The raw InnerSource casts pass the wildcard-typed
        // source to each typed collector without a compile-time check.
        return switch (input.getSourceType()) {
            // Aql collector
            case AQL -> bundleSourceCollectorAql.collectData(ctx, (InnerSource) input, sourceId);

            // Builds collector
            case BUILDS -> bundleSourceCollectorBuilds.collectData(ctx, (InnerSource) input, sourceId);

            // Artifacts collector
            case ARTIFACTS ->
                    bundleSourceCollectorArtifacts.collectData(ctx, (InnerSource) input, sourceId);

            // Release Bundles collector
            case RELEASE_BUNDLES ->
                    bundleSourceCollectorBundles.collectData(ctx, (InnerSource) input, sourceId);

            // Packages collector
            case PACKAGES ->
                    bundleSourceCollectorPackages.collectData(ctx, (InnerSource) input, sourceId);
        };
    }

    /**
     * Returns the source items of the given source data, or an empty set if there is none.
     *
     * @param sourceData Nullable bundle source data
     * @return Set of bundle source items
     */
    @NonNull
    private Set<BundleSourceItem> getSourceItems(@Nullable BundleSourceData sourceData) {
        // Needed in the failure path, where sourceData is still null if collection threw before it
        // was assigned.
        return Objects.isNull(sourceData) ? Set.of() : sourceData.getSourceItems();
    }
}
