package com.jalrenor.bh.model.promotion.v2;

import java.util.Set;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class BundlePromotionPredicate {
    String environment;
    String serviceId;
    String createdBy;
    Set<String> includedRepositoryKeys;
    Set<String> excludedRepositoryKeys;
}
