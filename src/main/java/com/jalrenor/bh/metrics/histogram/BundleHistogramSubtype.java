/*
 * Lists the five histogram statistics, each with the label key and value put on its metric and the
 * text added to its description.
 */
package com.jalrenor.bh.metrics.histogram;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum BundleHistogramSubtype {
    P50("quantile", "0.5", "percentile 50%"),
    P75("quantile", "0.75", "percentile 75%"),
    P95("quantile", "0.95", "percentile 95%"),
    P99("quantile", "0.99", "percentile 99%"),
    STD("type", "std", "standard deviation")
    ;

    private final String labelKey;
    private final String labelValue;
    private final String description;
}
