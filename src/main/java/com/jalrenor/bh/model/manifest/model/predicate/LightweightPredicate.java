/*
 * Immutable predicate metadata, deserialized by Jackson through its Lombok builder: creation time,
 * creator, service and base URL, promotion operation type, and a free-form target map.
 */
package com.jalrenor.bh.model.manifest.model.predicate;

import com.jalrenor.bh.context.request.promotion.options.PromotionOperationType;

import java.util.Map;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class LightweightPredicate {
    String timestamp;
    String createdBy;
    String serviceId;
    String baseUrl;
    PromotionOperationType operationType;

    Map<String, Object> target;
}
