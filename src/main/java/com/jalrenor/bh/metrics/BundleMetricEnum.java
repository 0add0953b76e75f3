/*
 * Keys that select which database-count gauge reportDBMetric updates.
 */
package com.jalrenor.bh.metrics;

public enum BundleMetricEnum {
    RELEASE_BUNDLES,
    RELEASE_BUNDLES_COMPLETED,
    RELEASE_BUNDLES_FAILED,

    PROMOTIONS,
    PROMOTIONS_COMPLETED,
    PROMOTIONS_FAILED
}
