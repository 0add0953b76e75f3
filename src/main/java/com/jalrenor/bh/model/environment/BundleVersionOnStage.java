/*
 * Immutable view of one bundle version on a stage of the stages board, serialized with snake_case
 * names: identity, status, latest audit event, creation time, promotion operation type, release
 * status, integrations and draft flag.
 */
package com.jalrenor.bh.model.environment;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.jalrenor.bh.context.request.promotion.options.PromotionOperationType;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.status.ReleaseStatus;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

/**
 * A bundle version on a stage of the stages board.
 */
@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundleVersionOnStage {
    String repositoryKey;
    String releaseBundleName;
    String releaseBundleVersion;
    EventStatus releaseBundleStatus;
    BundleAuditEvent latestEvent;
    String created;
    PromotionOperationType operationType;
    ReleaseStatus releaseStatus;
    List<Map<String, Object>> integrations;
    boolean draft;
    /**
     * Only tag and previousPromotionEnvironment are left out of the JSON when null; every other
     * field is written even when null, and draft always appears since it is primitive.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    String tag;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    String previousPromotionEnvironment;
}
