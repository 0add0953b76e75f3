/*
 * Builds a call home report with a single totals feature and hands it to the Artifactory bridge.
 * The feature holds two attribute maps, one for release bundles and one for promotions. Each map
 * combines lifetime totals from the statistics registry with per-key counts from four agent
 * counters. Those counts become deltas by comparing each counter's current snapshot with the one
 * cached at the previous report, so every call to submitCallHomeReport both reads and resets that
 * baseline.
 */
package com.jalrenor.bh.metrics.provider;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.consumer.model.callhome.BundleFeature;
import com.jalrenor.bh.acl.consumer.model.callhome.BundleReport;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.metrics.BundleMetricEnum;
import com.jalrenor.bh.metrics.BundleMetricsRegistry;
import com.jalrenor.bh.metrics.BundleStatisticsRegistry;
import com.jalrenor.bh.metrics.counter.BundleAgentsCounter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.NonNull;

/**
 * Provider to build the call home report.
 */
public class BundleCallHomeProvider {
    public static final long PERIOD_MILLIS = TimeUnit.DAYS.toMillis(1);
    public static final String FEATURE_TOTALS = "totals";
    public static final String ATTR_RELEASE_BUNDLES = "release_bundles";
    public static final String ATTR_PROMOTIONS = "promotions";
    public static final String ATTR_TOTAL = "total";
    public static final String ATTR_COMPLETED = "completed";
    public static final String ATTR_FAILED = "failed";
    public static final String ATTR_CREATED_DAILY = "created_daily";
    public static final String ATTR_DELETED_DAILY = "deleted_daily";
    /**
     * Keyed by the four agent metric names, each value is the snapshot taken at the last report
     * and serves as the baseline for the next delta.
     */
    private Map<String, Map<String, Long>> cachedAgentStatistics;
    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final BundleStatisticsRegistry bundleStatisticsRegistry;
    private final BundleMetricsRegistry bundleMetricsRegistry;

    public BundleCallHomeProvider(@NonNull BundleArtifactoryConsumerBridge bridgeToArtifactory,
                                  @NonNull BundleStatisticsRegistry bundleStatisticsRegistry,
                                  @NonNull BundleMetricsRegistry bundleMetricsRegistry) {
        this.bridgeToArtifactory = bridgeToArtifactory;
        this.bundleStatisticsRegistry = bundleStatisticsRegistry;
        this.bundleMetricsRegistry = bundleMetricsRegistry;
        initAgentStatistics();
    }

    private void initAgentStatistics() {
        // The outer map is copied into a HashMap because later reports replace its entries, which
        // an immutable Map.of would reject. The empty inner maps make the first report's deltas
        // equal the full snapshot.
        this.cachedAgentStatistics = new HashMap<>(Map.of("rbv2_creation_agents", new HashMap<>(),
                "rbv2_deletion_agents", new HashMap<>(),
                "rbv2_promotion_creation_agents", new HashMap<>(),
                "rbv2_promotion_deletion_agents", new HashMap<>()));
    }

    /**
     * Calling this rolls the agent baselines forward, so created_daily and deleted_daily count
     * whatever happened since the previous call.
     */
    public void submitCallHomeReport() {
        BundleReport report = buildReport();
        bridgeToArtifactory.submitCallHomeReport(report);
    }

    @NonNull
    private BundleReport buildReport() {
        return BundleReport.builder()
                .productId("jfbh")
                .features(buildFeatures())
                .build();
    }

    @NonNull
    private List<BundleFeature> buildFeatures() {
        return List.of(
                buildFeature(collectTotalsFeature())
        );
    }

    /**
     * Collect the total number of release bundles and promotions, and the daily number of bundles and promotions.
     */
    @NonNull
    private Map<String, Object> collectTotalsFeature() {
        Map<String, Object> bundleTotals = new HashMap<>();
        Map<String, Object> promotionTotals = new HashMap<>();
        // A statistic missing from the registry yields null here and is dropped below.
        bundleTotals.put(ATTR_TOTAL, bundleStatisticsRegistry.getStats().get(BundleMetricEnum.RELEASE_BUNDLES));
        bundleTotals.put(ATTR_COMPLETED, bundleStatisticsRegistry.getStats().get(BundleMetricEnum.RELEASE_BUNDLES_COMPLETED));
        bundleTotals.put(ATTR_FAILED, bundleStatisticsRegistry.getStats().get(BundleMetricEnum.RELEASE_BUNDLES_FAILED));
        promotionTotals.put(ATTR_TOTAL, bundleStatisticsRegistry.getStats().get(BundleMetricEnum.PROMOTIONS));
        promotionTotals.put(ATTR_COMPLETED, bundleStatisticsRegistry.getStats().get(BundleMetricEnum.PROMOTIONS_COMPLETED));
        promotionTotals.put(ATTR_FAILED, bundleStatisticsRegistry.getStats().get(BundleMetricEnum.PROMOTIONS_FAILED));
        bundleTotals.put(ATTR_CREATED_DAILY, calculateAndUpdateAgentStatisticsDaily("rbv2_creation_agents"));
        bundleTotals.put(ATTR_DELETED_DAILY, calculateAndUpdateAgentStatisticsDaily("rbv2_deletion_agents"));
        promotionTotals.put(ATTR_CREATED_DAILY, calculateAndUpdateAgentStatisticsDaily("rbv2_promotion_creation_agents"));
        promotionTotals.put(ATTR_DELETED_DAILY, calculateAndUpdateAgentStatisticsDaily("rbv2_promotion_deletion_agents"));
        // Only registry totals can be null here; the agent delta maps are always non-null, so
        // created_daily and deleted_daily stay even when they are empty.
        bundleTotals.entrySet().removeIf(e -> e.getValue() == null);
        promotionTotals.entrySet().removeIf(e -> e.getValue() == null);
        return Map.of(
                ATTR_RELEASE_BUNDLES, bundleTotals,
                ATTR_PROMOTIONS, promotionTotals
        );
    }

    /**
     * Returns, for each key in the counter's current snapshot, how much its count grew since the
     * cached snapshot. For example, a baseline of {a=5} and a current snapshot of {a=8, b=2} give
     * {a=3, b=2}, and keys found only in the baseline are left out.
     */
    private Map<String, Long> calculateAndUpdateAgentStatisticsDaily(@NonNull String agentMetric) {
        Map<String, Long> currentAgentStatistics;
        BundleAgentsCounter bundleAgentsCounter = switch (agentMetric) {
            case "rbv2_creation_agents" -> bundleMetricsRegistry.getBundleCreationAgentsCounter();
            case "rbv2_deletion_agents" -> bundleMetricsRegistry.getBundleDeletionAgentsCounter();
            case "rbv2_promotion_creation_agents" -> bundleMetricsRegistry.getBundlePromotionCreationAgentsCounter();
            case "rbv2_promotion_deletion_agents" -> bundleMetricsRegistry.getBundlePromotionDeletionAgentsCounter();
            // Only the four names seeded in the cache are accepted, and any other name throws the
            // exception built for an internal server error.
            default -> throw BundleExceptionFactory.buildInternalServerException("Invalid agent metric: %s", agentMetric);
        };
        currentAgentStatistics = bundleAgentsCounter.getSourcesAgentsSnapshot();

        Map<String, Long> lastTimeAgentStatistics = cachedAgentStatistics.get(agentMetric);

        // Update last time agent statistics with the current snapshot.
        cachedAgentStatistics.put(agentMetric, currentAgentStatistics);

        return currentAgentStatistics.keySet()
                .stream()
                .collect(Collectors.toMap(
                        key -> key,
                        key -> currentAgentStatistics.getOrDefault(key, 0L) - lastTimeAgentStatistics.getOrDefault(key, 0L)));
    }

    @NonNull
    private BundleFeature buildFeature(@NonNull Map<String, Object> attributes) {
        return BundleFeature.builder()
                .featureId(FEATURE_TOTALS)
                .attributes(attributes)
                .build();
    }
}
