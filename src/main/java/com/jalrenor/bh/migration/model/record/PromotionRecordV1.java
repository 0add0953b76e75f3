/*
 * Row of a promotion in the previous data structure, linked to its bundle by bundleId; its final
 * fields give the Data class no setters, so values are fixed once built.
 */
package com.jalrenor.bh.migration.model.record;

import com.jalrenor.bh.model.enums.schema.PromotionSchema;

@lombok.Builder
@lombok.Getter
@lombok.Data
public final class PromotionRecordV1 {

    private final long promotionId;
    private final long bundleId;
    private final long createdAt;
    private final String environment;
    private final String createdBy;
    private final PromotionSchema schema;
    private final PromotionStatusV1 status;
}
