/*
 * Turns maps of named Codahale counters into two reporting forms that every counter subclass uses:
 * a point-in-time snapshot of counts, or a list of Metric objects of type COUNTER.
 */
package com.jalrenor.bh.metrics.counter;

import com.codahale.metrics.Counter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.NonNull;

import org.jfrog.metrics.model.Metric;

/**
 * Base counters utilities
 */
public abstract class BundleBaseCounter {

    @NonNull
    protected Map<String, Long> convertNamedCounters(@NonNull Map<String, Counter> counters) {
        Map<String, Long> snapshot = new LinkedHashMap<>();
        // Keys are sorted so the snapshot has a stable order, for example api, application,
        // browser, cli, system, whatever order the source map iterates in. Counts are read one at
        // a time, so increments can land between reads.
        counters.keySet().stream().sorted().forEach((counterName) -> {
            long count = counters.get(counterName).getCount();
            snapshot.put(counterName, count);
        });
        return snapshot;
    }

    @NonNull
    protected List<Metric> convertMetrics(@NonNull String metricName, @NonNull String metricDescription,
                                          @NonNull String labelName, @NonNull Map<String, Counter> counters) {
        List<Metric> metrics = new ArrayList<>(counters.size());
        // Output order follows the map's own iteration order, which is unspecified for maps built
        // by Map.of. Each entry becomes one metric with a single label, for example
        // operation=create_bundle.
        for (Map.Entry<String, Counter> counter : counters.entrySet()) {
            Map<String, Object> labels = Map.of(labelName, counter.getKey());
            metrics.add(Metric.builder()
                    .name(metricName)
                    .labels(labels)
                    .description(metricDescription)
                    .type(Metric.MetricType.COUNTER)
                    .value(counter.getValue().getCount())
                    .build());
        }
        return metrics;
    }
}
