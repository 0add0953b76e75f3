/*
 * Page of bundle groups with a total. No inclusion rule is set, so unset offset and limit are
 * written as null.
 */
package com.jalrenor.bh.resource.model.response.bundle;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.jalrenor.bh.resource.model.response.bundle.element.BundleGroup;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class GetBundleGroupsResponse {
    List<BundleGroup> releaseBundles;
    /**
     * Primitive, so the total is written as 0 when unset.
     */
    int total;
    Integer offset;
    Integer limit;
}
