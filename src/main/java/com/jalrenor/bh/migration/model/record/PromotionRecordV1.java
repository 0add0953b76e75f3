package com.jalrenor.bh.migration.model.record;

import com.jalrenor.bh.model.enums.schema.PromotionSchema;

import lombok.Builder;
import lombok.Value;

/**
 * A promotion record as read by the migrations, with its status in the previous data structure.
 */
@Builder
@Value
public class PromotionRecordV1 {
    long promotionId;
    long bundleId;
    String environment;
    String createdBy;
    long createdAt;
    PromotionSchema schema;
    PromotionStatusV1 status;
}
