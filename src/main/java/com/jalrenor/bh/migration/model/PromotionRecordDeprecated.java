package com.jalrenor.bh.migration.model;

@lombok.Builder
@lombok.Getter
@lombok.Data
public final class PromotionRecordDeprecated {

    private final long promotionId;
    private final long bundleId;
    private final long createdAt;
    private final String environment;
    private final String createdBy;
    private final PromotionStatusDeprecated status;
}
