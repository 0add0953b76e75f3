// Stand-in for the maker's metrics library type org.jfrog.metrics.model.Metric.
package org.jfrog.metrics.model;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class Metric {
    String name;
    String description;
    MetricType type;
    Map<String, Object> labels;
    double value;

    public enum MetricType {
        COUNTER,
        GAUGE,
        SECONDS
    }
}
