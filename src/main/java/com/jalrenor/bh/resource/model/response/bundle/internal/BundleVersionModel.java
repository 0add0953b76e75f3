package com.jalrenor.bh.resource.model.response.bundle.internal;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.jalrenor.bh.context.request.promotion.options.PromotionOperationType;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.status.ReleaseStatus;
import com.jalrenor.bh.model.environment.BundleAuditEvent;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * Contains information about a bundle release version.
 */
@Value
@Builder
@Jacksonized
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundleVersionModel {
    /**
     * Null fields are left out of the JSON by the class-level NON_NULL rule, and names are written
     * in snake case, e.g. releaseBundleVersion as release_bundle_version.
     */
    String latestUpdate; // Date and time when the bundle was last updated
    String releaseBundleVersion; // Name of the bundle version
    EventStatus releaseBundleStatus; // Status of the bundle version
    EventStatus latestPromotionStatus; // Status of the latest bundle promotion
    PromotionOperationType latestPromotionOperationType; // Type of promotion operation of the latest bundle promotion
    String latestPromotionEnvironment; // Name of the environment that the bundle was last promoted to
    String currentPromotionEnvironment; // Name of the current environment the bundle is in
    String previousPromotionEnvironment; // Name of the environment the bundle was in before the latest promotion
    /**
     * NON_NULL drops only a null list; an empty list is still written as [].
     */
    List<String> distributionTargets; // List of distribution targets
    ReleaseStatus releaseStatus; // The release status of the bundle
    String tag; // The tag attached to the bundle version
    /**
     * As a primitive this is never null, so NON_NULL never drops it; it defaults to false when the
     * builder leaves it unset.
     */
    boolean draft; // Whether the bundle version is a draft
    @JsonInclude(JsonInclude.Include.NON_NULL)
    BundleAuditEvent latestEvent; // The latest event made on the bundle
}
