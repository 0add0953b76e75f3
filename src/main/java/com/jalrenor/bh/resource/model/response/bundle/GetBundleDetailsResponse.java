/*
 * Snake_case details of one bundle version. NON_NULL drops null fields from the JSON, so unset
 * optional parts such as releasables, sources or paging values do not appear.
 */
package com.jalrenor.bh.resource.model.response.bundle;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.jalrenor.bh.resource.model.response.bundle.element.BundleReleasable;
import com.jalrenor.bh.resource.model.response.bundle.element.BundleReleasableSource;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GetBundleDetailsResponse {
    String serviceId;
    String releaseBundleName;
    String releaseBundleVersion;
    /**
     * Primitive fields such as draft, the counts and totalSize are always written, as false or 0
     * when unset, because NON_NULL skips only nulls.
     */
    boolean draft;
    String releaseBundleSha256;
    String signingKeyName;
    String createdBy;
    String createdAt;
    String projectKey;
    String status;
    String releaseStatus;
    String currentStage;
    String currentPromotionCreated;
    int artifactsCount;
    int releasablesCount;
    long totalSize;
    String tag;
    List<BundleReleasable> releasables;
    List<BundleReleasableSource> sources;
    /**
     * The paging fields are boxed, so they are omitted entirely when not set.
     */
    Integer offset;
    Integer limit;
    Integer total;
}
