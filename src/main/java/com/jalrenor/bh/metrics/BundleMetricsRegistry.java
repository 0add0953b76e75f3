/*
 * Holds release bundle timing, size and usage metrics in one object and exposes them as a flat
 * list of Metric objects. Report methods take a start time from System.nanoTime, record the
 * elapsed milliseconds in a histogram, and bump operation or agent counters under fixed operation
 * names. Gauges keyed by BundleMetricEnum hold totals supplied from outside through
 * reportDBMetric. collectOpenMetrics concatenates the listed histograms, counters and present
 * gauge values in a fixed order.
 */
package com.jalrenor.bh.metrics;

import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.metrics.counter.BundleAgentsCounter;
import com.jalrenor.bh.metrics.counter.BundleBlockingCounter;
import com.jalrenor.bh.metrics.counter.BundleMethodsCounter;
import com.jalrenor.bh.metrics.counter.BundleOperationsCounter;
import com.jalrenor.bh.metrics.counter.BundlePackagesCounter;
import com.jalrenor.bh.metrics.counter.BundlePromotionXrayCounter;
import com.jalrenor.bh.metrics.gauge.BundleGauge;
import com.jalrenor.bh.metrics.histogram.BundleHistogram;
import com.jalrenor.bh.model.bundle.BundleArtifact;
import com.jalrenor.bh.model.enums.bundle.BundleOrigin;
import com.jalrenor.bh.model.manifest.BundleManifest;
import com.jalrenor.bh.resource.model.request.bundle.InternalCreateBundleRequest;
import com.jalrenor.bh.service.xray.model.XrayStatus;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.NonNull;

import org.jfrog.metrics.model.Metric;
import org.jfrog.metrics.model.Metric.MetricType;

import static com.jalrenor.bh.util.BundleProjectUtils.isDistributionBundleRepo;

public class BundleMetricsRegistry {

    /**
     * Timing histograms, each fed by one or more report methods through updateTimeHistogram.
     */
    @Getter
    private final BundleHistogram createdHistogram;
    @Getter
    private final BundleHistogram updatedHistogram;
    @Getter
    private final BundleHistogram deletedHistogram;
    @Getter
    private final BundleHistogram promotedHistogram;

    @Getter
    private final BundleHistogram targetsPromotedHistogram;

    @Getter
    private final BundleHistogram deletedPromotionHistogram;

    @Getter
    private final BundleHistogram deletedMovedPromotionArtifactsHistogram;
    @Getter
    private final BundleHistogram copiedHistogram;

    @Getter
    private final BundleHistogram bundleGroupsHistogram;
    /**
     * Bundle artifacts histogram.
     */
    @Getter
    private final BundleHistogram artifactsHistogram = new BundleHistogram(MetricType.GAUGE, "rbv2_artifacts", "RB V2 artifacts");

    /**
     * Bundle artifact properties amount histogram.
     */
    @Getter
    private final BundleHistogram propertiesHistogram = new BundleHistogram(MetricType.GAUGE, "rbv2_properties", "RB V2 properties");
    /**
     * Counters are built in the constructor; each agent counter receives a version context from
     * its matching report method.
     */
    @Getter
    private final BundlePackagesCounter bundlePackagesCounter;
    @Getter
    private final BundleMethodsCounter bundleMethodsCounter;
    @Getter
    private final BundleAgentsCounter bundleCreationAgentsCounter;
    @Getter
    private final BundleAgentsCounter bundleDeletionAgentsCounter;
    @Getter
    private final BundleAgentsCounter bundlePromotionCreationAgentsCounter;
    @Getter
    private final BundleAgentsCounter bundlePromotionDeletionAgentsCounter;
    @Getter
    private final BundleAgentsCounter bundleMovedPromotionArtifactsDeletionAgentsCounter;
    @Getter
    private final BundleOperationsCounter bundleOperationsCounter;
    @Getter
    private final BundlePromotionXrayCounter bundlePromotionXrayCounter;
    @Getter
    private final BundleBlockingCounter bundleBlockingCounter;

    /**
     * The constructor fills this EnumMap for every one of the six BundleMetricEnum constants, so
     * any non-null key finds a gauge.
     */
    private final Map<BundleMetricEnum, BundleGauge> dbMetrics;

    /**
     * Gives each metric its fixed name and help text. The timing histograms use the SECONDS type,
     * while the artifacts and properties histograms are initialised with GAUGE.
     */
    public BundleMetricsRegistry() {
        createdHistogram = new BundleHistogram(MetricType.SECONDS, "rbv2_version_created", "RB V2 version creation time");
        updatedHistogram = new BundleHistogram(MetricType.SECONDS, "rbv2_version_updated", "RB V2 version update time");
        deletedHistogram = new BundleHistogram(MetricType.SECONDS, "rbv2_version_deleted", "RB V2 version deletion time");
        promotedHistogram = new BundleHistogram(MetricType.SECONDS, "rbv2_promotion_created", "RB V2 promotion creation time");
        targetsPromotedHistogram = new BundleHistogram(MetricType.SECONDS, "rbv2_targets_promotion_created", "RB V2 promotion targets creation time");
        deletedPromotionHistogram = new BundleHistogram(MetricType.SECONDS, "rbv2_promotion_deleted", "RB V2 promotion deletion time");
        deletedMovedPromotionArtifactsHistogram = new BundleHistogram(MetricType.SECONDS, "rbv2_moved_promotion_artifacts_deleted", "RB V2 " +
                "moved promotion artifacts deletion time");
        copiedHistogram = new BundleHistogram(MetricType.SECONDS, "rbv2_artifact_copied", "RB V2 artifact copy time");
        bundleGroupsHistogram = new BundleHistogram(MetricType.SECONDS, "rbv2_release_bundles_groups", "RB V2 bundle groups retrieve time");
        bundleCreationAgentsCounter = new BundleAgentsCounter("rbv2_creation_agents", "RB V2 creation agents");
        bundleDeletionAgentsCounter = new BundleAgentsCounter("rbv2_deletion_agents", "RB V2 deletion agents");
        bundlePromotionCreationAgentsCounter = new BundleAgentsCounter("rbv2_promotion_creation_agents", "RB V2 promotion creation agents");
        bundlePromotionDeletionAgentsCounter = new BundleAgentsCounter("rbv2_promotion_deletion_agents", "RB V2 promotion deletion agents");
        bundleMovedPromotionArtifactsDeletionAgentsCounter = new BundleAgentsCounter("rbv2_moved_promotion_artifacts_deleted", "RB V2 " +
                "moved promotion artifacts deletion agents");
        bundleOperationsCounter = new BundleOperationsCounter();
        bundlePromotionXrayCounter = new BundlePromotionXrayCounter();
        bundleBlockingCounter = new BundleBlockingCounter();
        bundlePackagesCounter = new BundlePackagesCounter();
        bundleMethodsCounter = new BundleMethodsCounter();

        dbMetrics = new EnumMap<>(BundleMetricEnum.class);
        dbMetrics.put(BundleMetricEnum.RELEASE_BUNDLES, new BundleGauge("rbv2_release_bundles", "RB V2 release bundles"));
        dbMetrics.put(BundleMetricEnum.RELEASE_BUNDLES_COMPLETED, new BundleGauge("rbv2_release_bundles_completed", "RB V2 release bundles completed"));
        dbMetrics.put(BundleMetricEnum.RELEASE_BUNDLES_FAILED, new BundleGauge("rbv2_release_bundles_failed", "RB V2 release bundles failed"));
        dbMetrics.put(BundleMetricEnum.PROMOTIONS, new BundleGauge("rbv2_promotions", "RB V2 promotions"));
        dbMetrics.put(BundleMetricEnum.PROMOTIONS_COMPLETED, new BundleGauge("rbv2_promotions_completed", "RB V2 promotions completed"));
        dbMetrics.put(BundleMetricEnum.PROMOTIONS_FAILED, new BundleGauge("rbv2_promotions_failed", "RB V2 promotions failed"));
    }

    public void reportBundleCreated(long startedNanos, @NonNull BundleVersionCreateContext ctx, @NonNull BundleManifest manifest,
                                    @Nullable InternalCreateBundleRequest request) {
        // Drafts count only as a create_draft_bundle operation; no timing, artifact, property,
        // method or agent data is recorded for them.
        if (ctx.isDraft()) {
            reportDraftBundleCreated();
            return;
        }
        updateTimeHistogram(this.createdHistogram, startedNanos);
        // Per artifact, the properties histogram gets one sample, and the artifacts histogram gets
        // one sample of the list size. For example, 3 artifacts with 2, 0 and 5 properties add
        // property samples 2, 0 and 5, plus an artifact sample of 3.
        List<BundleArtifact> artifacts = manifest.getArtifacts();
        updatePropertiesStats(artifacts);
        artifactsHistogram.update(artifacts.size());
        bundlePackagesCounter.updatePackageTypes(artifacts);
        // The source method is read from the request when one is given, otherwise from the
        // manifest.
        if (request != null) {
            bundleMethodsCounter.updateSourceMethods(request);
        } else {
            bundleMethodsCounter.updateSourceMethods(manifest);
        }
        bundleCreationAgentsCounter.updateSourceAgents(ctx);
        bundleOperationsCounter.countOperation("create_bundle");
    }

    /**
     * Updates record only timing and an update_bundle operation, with no artifact or agent data.
     */
    public void reportBundleUpdated(long startedNanos) {
        updateTimeHistogram(updatedHistogram, startedNanos);
        bundleOperationsCounter.countOperation("update_bundle");
    }

    /**
     * Group retrieval records timing only, with no operation counter.
     */
    public void reportBundleGroupsRetrieved(long startedNanos) {
        updateTimeHistogram(bundleGroupsHistogram, startedNanos);
    }

    private void reportDraftBundleCreated() {
        bundleOperationsCounter.countOperation("create_draft_bundle");
    }

    private void updatePropertiesStats(@NonNull List<BundleArtifact> artifacts) {
        // An artifact with no properties still adds a zero sample; a null properties value would
        // throw NullPointerException.
        artifacts.stream()
                .mapToLong(artifact -> artifact.getProperties().size())
                .forEach(propertiesHistogram::update);
    }

    public void reportBundleDryRun() {
        bundleOperationsCounter.countOperation("creation_dry_run_bundle");
    }

    public void reportBundlePromotionXrayStatus(@NonNull XrayStatus status) {
        // Statuses other than ALLOWED and BLOCKED are not counted at all.
        if (status == XrayStatus.ALLOWED) {
            bundlePromotionXrayCounter.countStatus("promotion_approved");
        } else if (status == XrayStatus.BLOCKED) {
            bundlePromotionXrayCounter.countStatus("promotion_rejected");
        }
    }

    /**
     * The event string is passed unchanged to the blocking counter.
     */
    public void reportBundleBlockingEvent(@NonNull String event) {
        bundleBlockingCounter.countBlocking(event);
    }

    /**
     * Regular and path-mapping promotions share the promotion-creation agents counter but use
     * separate histograms and operation names.
     */
    public void reportBundlePromoted(long startedNanos, @NonNull BundleVersionBaseContext ctx) {
        updateTimeHistogram(promotedHistogram, startedNanos);
        bundleOperationsCounter.countOperation("create_promotion");
        bundlePromotionCreationAgentsCounter.updateSourceAgents(ctx);
    }

    public void reportBundlePromotedByPathMapping(long startedNanos, @NonNull BundleVersionBaseContext ctx) {
        updateTimeHistogram(targetsPromotedHistogram, startedNanos);
        bundleOperationsCounter.countOperation("create_targets_promotion");
        bundlePromotionCreationAgentsCounter.updateSourceAgents(ctx);
    }

    public void reportPromotionDeleted(long startedNanos, @NonNull BundleVersionBaseContext ctx) {
        updateTimeHistogram(deletedPromotionHistogram, startedNanos);
        // A promotion deleted in a distribution bundle repo counts as delete_targets_promotion;
        // any other counts as delete_promotion.
        String deletePromotionCounter = isDistributionBundleRepo(ctx.getRepositoryKey())
                ? "delete_targets_promotion"
                : "delete_promotion";
        bundleOperationsCounter.countOperation(deletePromotionCounter);
        bundlePromotionDeletionAgentsCounter.updateSourceAgents(ctx);
    }

    public void reportMovedPromotionArtifactsDeleted(long startedNanos, @NonNull BundleVersionBaseContext ctx) {
        updateTimeHistogram(deletedMovedPromotionArtifactsHistogram, startedNanos);
        bundleOperationsCounter.countOperation("delete_moved_promotion_artifacts");
        bundleMovedPromotionArtifactsDeletionAgentsCounter.updateSourceAgents(ctx);
    }

    public void reportBundleDeleted(long startedNanos, @NonNull BundleVersionBaseContext ctx, @Nullable BundleOrigin origin) {
        updateTimeHistogram(deletedHistogram, startedNanos);
        // A bundle counts as received if its repo is a distribution bundle repo or its origin is
        // RECEIVED. A null origin leaves only the repo check deciding.
        boolean isReceivedBundle = isDistributionBundleRepo(ctx.getRepositoryKey()) || origin == BundleOrigin.RECEIVED;
        String deleteBundleCounter = isReceivedBundle
                ? "delete_received_bundle"
                : "delete_bundle";
        bundleOperationsCounter.countOperation(deleteBundleCounter);
        bundleDeletionAgentsCounter.updateSourceAgents(ctx);
    }

    /**
     * Copy events record timing only, with no operation or agent counter.
     */
    public void reportBundleArtifactCopied(long startedNanos) {
        updateTimeHistogram(copiedHistogram, startedNanos);
    }

    /**
     * The value goes to the gauge for metric; a null metric gets null from the map and throws
     * NullPointerException.
     */
    public void reportDBMetric(BundleMetricEnum metric, int value) {
        dbMetrics.get(metric).updateValue(value);
    }

    @NonNull
    public List<Metric> collectOpenMetrics() {
        // The argument order here fixes the order of the returned list, and Stream.toList makes
        // that list unmodifiable.
        return mergeMetrics(createdHistogram.getMetrics(),
                updatedHistogram.getMetrics(),
                promotedHistogram.getMetrics(),
                bundleGroupsHistogram.getMetrics(),
                targetsPromotedHistogram.getMetrics(),
                deletedPromotionHistogram.getMetrics(),
                deletedMovedPromotionArtifactsHistogram.getMetrics(),
                deletedHistogram.getMetrics(),
                copiedHistogram.getMetrics(),
                artifactsHistogram.getMetrics(),
                propertiesHistogram.getMetrics(),
                bundlePackagesCounter.getPackagesBundlesMetrics(),
                bundlePackagesCounter.getPackagesArtifactsMetrics(),
                bundleMethodsCounter.getSourcesMethodsMetrics(),
                bundleCreationAgentsCounter.getSourcesAgentsMetrics(),
                bundleDeletionAgentsCounter.getSourcesAgentsMetrics(),
                bundlePromotionCreationAgentsCounter.getSourcesAgentsMetrics(),
                bundlePromotionDeletionAgentsCounter.getSourcesAgentsMetrics(),
                bundleOperationsCounter.getOperationsMetrics(),
                bundlePromotionXrayCounter.getPromotionApprovalMetrics(),
                bundleBlockingCounter.getBlockedMetrics(),
                getDBMetrics());
    }

    @NonNull
    private List<Metric> getDBMetrics() {
        // Gauges whose getMetric returns an empty Optional are left out of the result.
        return dbMetrics.values()
                .stream()
                .map(BundleGauge::getMetric)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .toList();
    }

    @SafeVarargs
    @NonNull
    private List<Metric> mergeMetrics(@NonNull List<Metric>... metrics) {
        // Lists are concatenated in argument order and duplicates are kept.
        return Stream.of(metrics)
                .flatMap(Collection::stream) // Flattens each list into a stream
                .toList();                   // Collects the results into a single list
    }

    private void updateTimeHistogram(@NonNull BundleHistogram histogram, long startedNanos) {
        // Elapsed time is truncated to whole milliseconds, so a gap of 1,999,999 ns records 1. The
        // difference is only meaningful when startedNanos came from System.nanoTime in the same
        // JVM.
        long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedNanos);
        histogram.update(elapsedMillis);
    }

    /**
     * An overwrite is counted only as an operation, with no timing or agent data.
     */
    public void reportOverwrite() {
        bundleOperationsCounter.countOperation("overwrite_artifact_promotion");
    }
}
