package com.jalrenor.bh.graphql.model.response;

import com.jalrenor.bh.graphql.model.response.application.BundleApplicationBatchData;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * The GraphQL response of the OneModel applications batch query: {"data": {...}}.
 */
@Value
@Builder
@Jacksonized
@AllArgsConstructor
public class BundleApplicationBatchResponse {
    /**
     * Maps the top-level "data" object. Jacksonized lets Jackson build it through the builder.
     */
    BundleApplicationBatchData data;
}
