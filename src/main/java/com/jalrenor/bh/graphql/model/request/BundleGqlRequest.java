package com.jalrenor.bh.graphql.model.request;

import lombok.Value;

/**
 * A GraphQL request body: {"query": "..."}.
 */
@Value
public class BundleGqlRequest {
    /**
     * The whole GraphQL query text, sent as the only body field.
     */
    String query;
}
