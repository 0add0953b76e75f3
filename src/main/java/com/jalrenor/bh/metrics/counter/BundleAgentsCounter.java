/*
 * Keeps one Codahale counter per user agent category and increments the matching one each time
 * updateSourceAgents sees a bundle version request. The same counters are read back either as a
 * sorted name-to-count map or as Metric objects labelled source_agent, which carry the name and
 * description given at construction.
 */
package com.jalrenor.bh.metrics.counter;

import com.codahale.metrics.Counter;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.util.BundleMappingUtils;

import java.util.List;
import java.util.Map;

import lombok.NonNull;

import org.jfrog.metrics.model.Metric;

/**
 * Counts release bundle agents
 */
public class BundleAgentsCounter extends BundleBaseCounter {

    public static final String UA_SYSTEM = "system";
    public static final String UA_BROWSER = "browser";
    public static final String UA_API = "api";
    public static final String UA_CLI = "cli";
    public static final String UA_APPLICATION = "application";

    private final String name;
    private final String description;
    /**
     * The key set is fixed at five entries and the map is immutable; its counters are shared
     * across calls and only incremented.
     */
    private final Map<String, Counter> sourcesAgents = Map.of(UA_SYSTEM, new Counter(),
            UA_BROWSER, new Counter(),
            UA_CLI, new Counter(),
            UA_API, new Counter(),
            UA_APPLICATION, new Counter()
    );

    public BundleAgentsCounter(@NonNull String name, @NonNull String description) {
        this.name = name;
        this.description = description;
    }

    @NonNull
    public Map<String, Long> getSourcesAgentsSnapshot() {
        return convertNamedCounters(sourcesAgents);
    }

    @NonNull
    public List<Metric> getSourcesAgentsMetrics() {
        return convertMetrics(name, description, "source_agent", sourcesAgents);
    }

    public void updateSourceAgents(@NonNull BundleVersionBaseContext ctx) {
        String userAgent = ctx.getUserAgent();
        // The returned key must be one of the five UA_ constants; for any other key get returns
        // null and inc throws NullPointerException.
        String key = BundleMappingUtils.getSourceAgentKey(userAgent);
        sourcesAgents.get(key).inc();
    }
}
