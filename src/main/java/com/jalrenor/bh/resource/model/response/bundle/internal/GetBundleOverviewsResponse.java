/*
 * Immutable JSON response wrapping a list of bundle overviews under the single key overviews,
 * deserialized through the builder.
 */
package com.jalrenor.bh.resource.model.response.bundle.internal;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.jalrenor.bh.resource.model.response.bundle.element.BundleOverview;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class GetBundleOverviewsResponse {
    List<BundleOverview> overviews;
}
