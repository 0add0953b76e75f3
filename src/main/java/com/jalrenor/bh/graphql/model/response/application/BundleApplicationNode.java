package com.jalrenor.bh.graphql.model.response.application;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * An application of a GraphQL applications response.
 */
@Value
@Builder
@Jacksonized
public class BundleApplicationNode {
    /**
     * Identifies the application. displayName is its human-readable label.
     */
    String key;
    String displayName;
}
