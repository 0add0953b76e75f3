package com.jalrenor.bh.dao.record.json.audit;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;

/**
 * Context of a bundle update, stored with the bundle update audit logs.
 *
 */
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record AuditBundleUpdateContext(
        int addedArtifactsCount
) { ; }
