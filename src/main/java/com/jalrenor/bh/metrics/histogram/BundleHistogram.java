/*
 * Records long samples in a Dropwizard histogram backed by a uniform random-sampling reservoir,
 * and reports five statistics from it: the median, the 75th, 95th and 99th percentiles, and the
 * standard deviation. getSnapshot returns them as a plain map in the recorded units. getMetrics
 * turns each one into a Metric that shares the histogram's name and type and is told apart by its
 * subtype's label.
 */
package com.jalrenor.bh.metrics.histogram;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.UniformReservoir;

import java.util.List;
import java.util.Map;

import lombok.NonNull;

import org.jfrog.metrics.model.Metric;

public class BundleHistogram {

    private final Histogram histogram;
    private final Metric.MetricType type;
    private final String name;
    private final String description;

    public BundleHistogram(@NonNull Metric.MetricType type, @NonNull String name, @NonNull String description) {
        this.type = type;
        this.name = name;
        this.description = description;
        // A uniform reservoir keeps a random sample of every value recorded so far, so the
        // statistics cover the whole lifetime rather than a recent time window.
        histogram = new Histogram(new UniformReservoir());
    }

    public void update(long value) {
        histogram.update(value);
    }

    @NonNull
    public Map<String, Object> getSnapshot() {
        Snapshot snapshot = histogram.getSnapshot();
        // Keys are the lowercased subtype names, such as p95 and std, and values are left
        // unconverted, unlike in getMetrics.
        return Map.of(
                BundleHistogramSubtype.P50.name().toLowerCase(), snapshot.getMedian(),
                BundleHistogramSubtype.P75.name().toLowerCase(), snapshot.get75thPercentile(),
                BundleHistogramSubtype.P95.name().toLowerCase(), snapshot.get95thPercentile(),
                BundleHistogramSubtype.P99.name().toLowerCase(), snapshot.get99thPercentile(),
                BundleHistogramSubtype.STD.name().toLowerCase(), snapshot.getStdDev()
        );
    }

    @NonNull
    public List<Metric> getMetrics() {
        Snapshot snapshot = histogram.getSnapshot();
        return List.of(
                getMetric(BundleHistogramSubtype.P50, snapshot.getMedian()),
                getMetric(BundleHistogramSubtype.P75, snapshot.get75thPercentile()),
                getMetric(BundleHistogramSubtype.P95, snapshot.get95thPercentile()),
                getMetric(BundleHistogramSubtype.P99, snapshot.get99thPercentile()),
                getMetric(BundleHistogramSubtype.STD, snapshot.getStdDev())
        );
    }

    @NonNull
    private Metric getMetric(@NonNull BundleHistogramSubtype subtype, double value) {
        return Metric.builder()
                .name(name)
                .type(type)
                .value(type == Metric.MetricType.SECONDS ? millisToSeconds(value) : value)
                .description(description + ": " + subtype.getDescription())
                .labels(Map.of(subtype.getLabelKey(), subtype.getLabelValue()))
                .build();
    }

    private double millisToSeconds(double millis) {
        return millis / 1000;
    }
}
