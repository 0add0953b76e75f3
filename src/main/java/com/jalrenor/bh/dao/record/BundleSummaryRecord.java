/*
 * Immutable Lombok value, created through its builder, that pairs a bundle record with summary
 * figures about that bundle.
 */
package com.jalrenor.bh.dao.record;

import com.jalrenor.bh.model.enums.type.PromotionAuthorizationType;

import lombok.Builder;
import lombok.Value;

/**
 * Bundle record together with its summary data.
 */
@Value
@Builder
public class BundleSummaryRecord {

    /**
     * The bundle row that the remaining fields summarize.
     */
    BundleRecord bundleRecord;
    PromotionAuthorizationType authorizationType;
    String currentStage;
    long currentPromotionCreated;
    int totalArtifactCount;
    long totalSize;
}
