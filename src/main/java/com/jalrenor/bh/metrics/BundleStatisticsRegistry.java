/*
 * Reads counts of bundle versions and of promotions grouped by event status from two record
 * services. It turns them into six figures per kind (total, completed and failed), keeps them in
 * an enum-keyed map and reports each figure to the bundle metrics registry. The map is filled only
 * by runQueries, so getStats returns an empty map until the first run. Each later run overwrites
 * the same six keys.
 */
package com.jalrenor.bh.metrics;

import com.google.common.collect.ImmutableMap;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.service.dao.BundlePromotionRecordService;
import com.jalrenor.bh.service.dao.BundleRecordService;

import java.util.EnumMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.NonNull;

@AllArgsConstructor
public class BundleStatisticsRegistry {

    private final BundleRecordService bundleRecordService;
    private final BundlePromotionRecordService promotionRecordService;
    private final BundleMetricsRegistry bundleMetricsRegistry;
    /**
     * EnumMap iterates in the enum's declaration order, so metrics are reported in that order on
     * every run.
     */
    private final Map<BundleMetricEnum, Integer> stats = new EnumMap<>(BundleMetricEnum.class);

    public void runQueries() {
        Map<EventStatus, Integer> bundlesCountByStatus = bundleRecordService.getBundleVersionsCountGroupedByStatus();
        Map<EventStatus, Integer> promotionsCountByStatus = promotionRecordService.getPromotionsCountByStatus();

        // The total sums the counts of every status the service returned. For example, COMPLETED 3
        // and FAILED 1 give 4.
        stats.put(BundleMetricEnum.RELEASE_BUNDLES, bundlesCountByStatus.values().stream().mapToInt(Integer::intValue).sum());
        // A status absent from the grouped counts is recorded as 0 rather than left missing.
        stats.put(BundleMetricEnum.RELEASE_BUNDLES_COMPLETED, bundlesCountByStatus.getOrDefault(EventStatus.COMPLETED, 0));
        stats.put(BundleMetricEnum.RELEASE_BUNDLES_FAILED, bundlesCountByStatus.getOrDefault(EventStatus.FAILED, 0));

        stats.put(BundleMetricEnum.PROMOTIONS, promotionsCountByStatus.values().stream().mapToInt(Integer::intValue).sum());
        stats.put(BundleMetricEnum.PROMOTIONS_COMPLETED, promotionsCountByStatus.getOrDefault(EventStatus.COMPLETED, 0));
        stats.put(BundleMetricEnum.PROMOTIONS_FAILED, promotionsCountByStatus.getOrDefault(EventStatus.FAILED, 0));

        updateBundleMetricsRegistry();
    }

    @NonNull
    public Map<BundleMetricEnum, Integer> getStats() {
        // Returns an immutable snapshot, so later runs and callers cannot change each other's view
        // of the figures.
        return ImmutableMap.copyOf(stats);
    }

    /**
     * Reports every entry currently in the map, one registry call per metric.
     */
    private void updateBundleMetricsRegistry() {
        for (Map.Entry<BundleMetricEnum, Integer> metricEntry : stats.entrySet()) {
            bundleMetricsRegistry.reportDBMetric(metricEntry.getKey(), metricEntry.getValue());
        }
    }
}
