package com.jalrenor.bh.model.promotion.v2;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * Bundle promotion descriptor, schema v2 (an in-toto like statement).
 */
@Value
@Builder
@Jacksonized
public class BundlePromotionDescriptorV2 {
    @JsonProperty("_type")
    String type;
    Set<BundlePromotionSubject> subject;
    String predicateType;
    BundlePromotionPredicate predicate;
    String timestamp;
    List<String> contexts;
}
