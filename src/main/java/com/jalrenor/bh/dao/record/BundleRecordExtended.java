package com.jalrenor.bh.dao.record;

import com.jalrenor.bh.model.enums.type.PromotionAuthorizationType;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * This class extends a BundleRecord by adding three additional fields:
 * {@link #currentEnvironment}, {@link #currentPromotionCreated}, {@link #promotionAuthorizationType}.
 */
@Builder
@Value
public class BundleRecordExtended {

    /**
     * The underlying bundle record
     */
    BundleRecord bundleRecord;

    /**
     * The current environment of this bundle.
     */
    String currentEnvironment;

    /**
     * The creation time of the current promotion of this bundle.
     */
    long currentPromotionCreated;

    /**
     * The authorization type of the promotion.
     */
    PromotionAuthorizationType promotionAuthorizationType;

    /**
     * Both getters read through bundleRecord, so an instance built without one throws
     * NullPointerException on either call.
     */
    @NonNull
    public String getBundleVersion() {
        return bundleRecord.getBundleVersion();
    }

    /**
     * Delegates to the wrapped record, so callers read the id without unwrapping it.
     */
    public long getBundleId() {
        return bundleRecord.getBundleId();
    }
}
