// Stand-in for the maker's metrics library type org.jfrog.metrics.model.MetricProvider; the host collects from it.
package org.jfrog.metrics.model;

import java.util.List;

public interface MetricProvider {

    boolean isAllowedInSaas();

    String getName();

    String getDescription();

    ReportType getReportType();

    long getLastUpdatedMillis();

    long getRefreshIntervalMillis();

    List<Metric> collect();

    enum ReportType {
        CONTINUOUS
    }
}
