/*
 * Counts requests blocked by expired keys, split into creation, promotion and distribution events,
 * and reports them as three metrics that share one name and carry an events label.
 */
package com.jalrenor.bh.metrics.counter;

import com.codahale.metrics.Counter;
import com.jalrenor.bh.metrics.constant.BundleMetrics;

import java.util.List;
import java.util.Map;

import lombok.NonNull;

import org.jfrog.metrics.model.Metric;

/**
 * Counts the number of blocked requests (creations, promotions and distributions)
 */
public class BundleBlockingCounter extends BundleBaseCounter {

    public static final String CREATION = "blocked_creations";
    public static final String PROMOTION = "blocked_promotions";
    public static final String DISTRIBUTION = "blocked_distributions";

    private final Map<String, Counter> blockedEventCounters = Map.of(CREATION, new Counter(),
            PROMOTION, new Counter(),
            DISTRIBUTION, new Counter()
    );

    @NonNull
    public List<Metric> getBlockedMetrics() {
        return convertMetrics(BundleMetrics.RBV2_BLOCKED_EXPIRED_KEY_COUNTS,
                "RB V2 blocked by expired key counts", "events", blockedEventCounters);
    }

    /**
     * The event must be CREATION, PROMOTION or DISTRIBUTION; any other string is absent from the
     * fixed map, so get returns null and inc throws NullPointerException.
     */
    public void countBlocking(@NonNull String event) {
        blockedEventCounters.get(event).inc();
    }
}
