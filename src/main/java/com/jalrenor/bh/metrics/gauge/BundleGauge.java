package com.jalrenor.bh.metrics.gauge;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jfrog.metrics.model.Metric;

@RequiredArgsConstructor
public class BundleGauge {

    private final String name;
    private final String description;
    /**
     * -1 marks the gauge as unset, so a real reading of -1 cannot be reported; updateValue(-1)
     * hides the metric again.
     */
    private int value = -1; // unset

    public void updateValue(int value) {
        this.value = value;
    }

    /**
     * Returns the Metric for the final payload.
     * @return the Metric if the value is set, or an empty Optional otherwise.
     */
    public Optional<Metric> getMetric() {
        // Until a value is set, the gauge is left out of the payload rather than sent as -1.
        if (value == -1) {
            return Optional.empty();
        }
        return Optional.of(Metric.builder()
                .name(name)
                .type(Metric.MetricType.GAUGE)
                .description(description)
                .value(value)
                .build());
    }
}
