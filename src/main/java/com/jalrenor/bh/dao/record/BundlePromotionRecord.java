/*
 * Immutable value pairing a bundle record with a promotion record, created through a builder.
 */
package com.jalrenor.bh.dao.record;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class BundlePromotionRecord {

    BundleRecord bundle;
    PromotionRecord promotion;

}
