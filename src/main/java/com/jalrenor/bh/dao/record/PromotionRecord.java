/*
 * Holds one promotion's stored fields as an immutable value; Lombok's @Value makes every field
 * private and final, with getters, equals and hashCode over all fields.
 */
package com.jalrenor.bh.dao.record;

import com.jalrenor.bh.context.request.promotion.options.PromotionOperationType;
import com.jalrenor.bh.model.enums.schema.PromotionSchema;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.status.PromotionXrayRetrievalStatus;
import com.jalrenor.bh.model.enums.type.PromotionAuthorizationType;
import com.jalrenor.bh.model.enums.type.PromotionType;

import lombok.Builder;
import lombok.Value;

/**
 * toBuilder lets a caller copy a record and change only chosen fields, such as status, while the
 * original stays unchanged.
 */
@Builder(toBuilder = true)
@Value
public class PromotionRecord {
    long promotionId;
    long bundleId;
    String stage;
    String serviceId;
    EventStatus status;
    PromotionXrayRetrievalStatus retrievalStatus;
    String createdBy;
    long createdAt;
    PromotionSchema schema;
    PromotionType type;
    String targetsMappingHash;
    PromotionOperationType operationType;
    PromotionAuthorizationType authorizationType;
}
