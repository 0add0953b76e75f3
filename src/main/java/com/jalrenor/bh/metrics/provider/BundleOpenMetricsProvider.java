/*
 * Exposes the lifecycle metrics from the metrics registry as a continuous metric provider named
 * jfbh, refreshed every 60 seconds. It returns no metrics while lifecycle is disabled in system
 * configuration.
 */
package com.jalrenor.bh.metrics.provider;

import com.jalrenor.bh.metrics.BundleMetricsRegistry;
import com.jalrenor.bh.service.BundleSysConfigService;

import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.jfrog.metrics.model.Metric;
import org.jfrog.metrics.model.MetricProvider;

@AllArgsConstructor
public class BundleOpenMetricsProvider implements MetricProvider {

    private final BundleMetricsRegistry metricRegistry;
    private final BundleSysConfigService sysConfigService;

    public boolean isAllowedInSaas() {
        return true;
    }

    @NonNull
    public String getName() {
        return "jfbh";
    }

    @NonNull
    public String getDescription() {
        return "Lifecycle metrics";
    }

    @NonNull
    public ReportType getReportType() {
        return ReportType.CONTINUOUS;
    }

    public long getLastUpdatedMillis() {
        // Always zero, because the provider keeps no record of when it last collected.
        return 0;
    }

    public long getRefreshIntervalMillis() {
        return TimeUnit.SECONDS.toMillis(60L);
    }

    @NonNull
    public List<Metric> collect() {
        // The flag is checked on each collection, so turning lifecycle off takes effect at the
        // next collection without recreating the provider.
        return sysConfigService.isLifecycleEnabled() ? metricRegistry.collectOpenMetrics() : List.of();
    }
}
