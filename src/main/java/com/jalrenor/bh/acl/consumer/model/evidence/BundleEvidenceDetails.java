package com.jalrenor.bh.acl.consumer.model.evidence;

import lombok.Builder;
import lombok.Value;

/**
 * Evidence deployed on a Release Bundle version or on one of its promotions.
 */
@Value
@Builder
public class BundleEvidenceDetails {
    EvidenceType evidenceType;
    long bundleId;
    /**
     * Boxed so it can be null, unlike bundleId, which defaults to 0 when unset.
     */
    Long promotionId;

    public enum EvidenceType {
        RELEASE_BUNDLE,
        PROMOTION
    }
}
