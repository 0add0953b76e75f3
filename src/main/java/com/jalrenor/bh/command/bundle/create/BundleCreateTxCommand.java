/*
 * Performs the creation work for a bundle whose record already exists. Within one Spring
 * transaction it collects source items, copies them, builds and copies the manifest, links the
 * signing key, writes artifact records, and then finishes the record as draft or complete. A
 * separate method marks the record failed and publishes the failure. Every step is keyed by the
 * bundleId of the record created beforehand.
 */
package com.jalrenor.bh.command.bundle.create;

import static com.jalrenor.bh.util.BundleLoggingUtils.getPublicErrorMessage;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.command.bundle.collectors.BundleSourceDataCollector;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.metrics.BundleMetricsRegistry;
import com.jalrenor.bh.metrics.backoffice.BundleBackofficeMetricLogger;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.manifest.BundleManifest;
import com.jalrenor.bh.model.manifest.model.predicate.BundlePredicateSource;
import com.jalrenor.bh.model.source.BundleSourceData;
import com.jalrenor.bh.resource.model.request.bundle.InternalCreateBundleRequest;
import com.jalrenor.bh.service.BundleBuildService;
import com.jalrenor.bh.service.BundleConfigService;
import com.jalrenor.bh.service.BundleCopyService;
import com.jalrenor.bh.service.BundleDescriptorService;
import com.jalrenor.bh.service.dao.BundleArtifactRecordService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.service.manifest.BundleManifestService;
import com.jalrenor.bh.service.webhook.BundleEventPublisherService;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.transaction.annotation.Transactional;

/**
 * Handles the actual bundle pack transaction processing.
 */
@Slf4j
@AllArgsConstructor(onConstructor_ = {@ConstructorProperties({"bundleCopyService", "bundleRecordService","bundleConfigService", "bundleArtifactRecordService", "bundleEventPublisherService", "bundleDescriptorService", "bundleMetricsRegistry", "bundleManifestService", "bundleBuildService", "metricLogger", "bundleSourceDataCollector" })})
public class BundleCreateTxCommand {

    private final BundleCopyService bundleCopyService;
    private final BundleRecordService bundleRecordService;
    private final BundleConfigService bundleConfigService;
    private final BundleArtifactRecordService bundleArtifactRecordService;
    private final BundleEventPublisherService bundleEventPublisherService;
    private final BundleDescriptorService bundleDescriptorService;
    private final BundleMetricsRegistry bundleMetricsRegistry;
    private final BundleManifestService bundleManifestService;
    private final BundleBuildService bundleBuildService;
    private final BundleBackofficeMetricLogger metricLogger;
    private final BundleSourceDataCollector bundleSourceDataCollector;

    // Runtime exceptions here roll back the Spring transaction, and the method rethrows them.
    // Items are copied before the manifest is built, and the artifact records are derived from
    // that manifest. The started timestamp from nanoTime is carried to completeBundle for the
    // creation metric.
    @Transactional
    public void createTx(@NonNull BundleVersionCreateContext ctx,
                         @NonNull InternalCreateBundleRequest request,
                         @NonNull Long bundleId) throws BundleException {
        final long started = System.nanoTime();
        final String repoKey = ctx.getRepositoryKey();
        final String bundleName = ctx.getReleaseBundleName();

        // The started event is published before any source collection, so it goes out even if a
        // later step fails.
        bundleEventPublisherService.publishBundleStartedEvent(ctx);

        BundleSourceData sourceData =
                bundleSourceDataCollector.collectBundleSourceData(ctx, request);
        // This uses the same collector as the dry run, so both see the same set of source items
        // for a given request.
        bundleCopyService.copyBundleSourceItems(ctx, sourceData.getSourceItems());

        BundleManifest manifest = createBundleManifest(ctx, request, sourceData);
        bundleCopyService.copyBuildManifests(ctx, manifest);

        bundleConfigService.updateAssociatedSigningKey(ctx.getSigningKeyName(), bundleName, repoKey);
        // The manifest records are written under bundleId, the id of the record created before
        // this call.
        bundleArtifactRecordService.createBundleArtifactRecords(bundleId, manifest);

        completeBundle(ctx, request, bundleId, manifest, sourceData, started);
    }

    // This method is not @Transactional. It records the FAILED status through
    // updateBundleRecordTx, using the public message derived from the exception, and publishes
    // that same message in the failure event.
    public void handleCreateTxFailure(@NonNull BundleVersionCreateContext ctx,
                                      @NonNull InternalCreateBundleRequest request,
                                      @NonNull Long bundleId,
                                      @NonNull RuntimeException e) {
        final String eventMessage = getPublicErrorMessage(e);
        bundleRecordService.updateBundleRecordTx(bundleId, EventStatus.FAILED, eventMessage);
        bundleEventPublisherService.publishBundleFailedEvent(ctx, eventMessage);
        // The failure metric carries an empty item set, because the collected items are not
        // available here.
        metricLogger.logCreationMetrics(ctx, request.getSources(), bundleId, "failed", Set.of(), ctx.isDraft());
    }

    private void completeBundle(@NonNull BundleVersionCreateContext ctx,
                                @NonNull InternalCreateBundleRequest request,
                                @NonNull Long bundleId,
                                @NonNull BundleManifest manifest,
                                @NonNull BundleSourceData sourceData,
                                long started) {
        final String xraySha256 = bundleDescriptorService.calculateBundleXraySha256(manifest);
        List<BundlePredicateSource> sources = manifest.getStatement().getPredicate().getSources();

        // A draft only stores its record with the digest and sources. It skips the build
        // attachment, the build hints and the completed event, and it sends none of these to the
        // builds.
        if (ctx.isDraft()) {
            bundleRecordService.draftBundleCreateRecord(bundleId, xraySha256, sources);
        } else {
            bundleRecordService.completeBundleRecord(bundleId, xraySha256, sources);
            bundleBuildService.attachBundleToSourceBuilds(ctx, manifest);
            bundleBuildService.updateBundleToBuildHints(ctx, request);
            bundleEventPublisherService.publishBundleCompletedEvent(ctx);
        }

        // Both metrics are reported for draft and non-draft bundles alike. The draft flag is
        // passed along so they can be told apart.
        bundleMetricsRegistry.reportBundleCreated(started, ctx, manifest, request);
        metricLogger.logCreationMetrics(
                ctx, request.getSources(), bundleId, "success", sourceData.getSourceItems(), ctx.isDraft());
    }

    @NonNull
    private BundleManifest createBundleManifest(@NonNull BundleVersionCreateContext ctx,
                                                @NonNull InternalCreateBundleRequest request,
                                                @NonNull BundleSourceData sourceData) {
        // The draft choice here matches the one made in completeBundle, so a draft's manifest and
        // record are both handled as draft.
        if (ctx.isDraft()) {
            return bundleManifestService.createDraftBundleManifest(ctx, request, sourceData);
        }
        return bundleManifestService.createBundleManifest(ctx, request, sourceData);
    }
}
