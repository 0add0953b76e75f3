package com.jalrenor.bh.graphql.base;

import com.jalrenor.bh.graphql.model.request.BundleGqlRequest;
import com.jalrenor.bh.http.base.BundleHttpClient;
import com.jalrenor.bh.util.BundleJsonUtils;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Generic OneModel client
 */
@Slf4j
@RequiredArgsConstructor
public class BundleOneModelClient {

  /**
   * The underlying HTTP client used to execute requests.
   */
  private final BundleHttpClient httpClient;

  /**
   * Executes an arbitrary GraphQL query against the OneModel GraphQL endpoint.
   *
   * @param query The GraphQL query string. Non-null.
   * @return The raw response body as a byte array.
   */
  public byte[] execute(@NonNull String query) {
    // The query is wrapped in a request object because the endpoint expects a JSON body, not a
    // bare query string.
    BundleGqlRequest request = new BundleGqlRequest(query);
    // The raw bytes are returned unparsed, so each caller chooses its own response type and naming
    // convention.
    return httpClient.executePost(ONE_MODEL_URI, BundleJsonUtils.writeJsonCamelCase(request));
  }

  /**
   * Constant fields
   * ---------------
   */

  /**
   * The URI path for the OneModel GraphQL endpoint.
   */
  private static final String ONE_MODEL_URI = "/onemodel/api/v1/graphql";
}
