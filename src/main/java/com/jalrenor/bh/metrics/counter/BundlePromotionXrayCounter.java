/*
 * Counts the Xray approval outcomes of promotions as approved or rejected and reports both under
 * one metric name with a status label.
 */
package com.jalrenor.bh.metrics.counter;

import com.codahale.metrics.Counter;
import com.jalrenor.bh.metrics.constant.BundleMetrics;

import java.util.List;
import java.util.Map;

import lombok.NonNull;

import org.jfrog.metrics.model.Metric;

/**
 * Counts the promotion operation's XRAY approval statuses
 */
public class BundlePromotionXrayCounter extends BundleBaseCounter {

    public static final String PROMOTION_APPROVED = "promotion_approved";
    public static final String PROMOTION_REJECTED = "promotion_rejected";

    private final Map<String, Counter> promotionXrayStatus = Map.of(
            PROMOTION_APPROVED, new Counter(),
            PROMOTION_REJECTED, new Counter()
    );

    @NonNull
    public List<Metric> getPromotionApprovalMetrics() {
        return convertMetrics(BundleMetrics.RBV2_PROMOTION_XRAY_STATUS,
                "RB V2 promotion xray status", "status", promotionXrayStatus);
    }

    /**
     * The status must be PROMOTION_APPROVED or PROMOTION_REJECTED; the map is fixed, so any other
     * value makes get return null and inc throw NullPointerException.
     */
    public void countStatus(@NonNull String status) {
        promotionXrayStatus.get(status).inc();
    }
}
