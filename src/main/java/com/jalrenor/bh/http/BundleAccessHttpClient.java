package com.jalrenor.bh.http;

import com.jalrenor.bh.http.base.BundleHttpClient;
import com.jalrenor.bh.http.model.response.GetLifecycleResponse;
import com.jalrenor.bh.util.BundleJsonUtils;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * HTTP client for interacting with the Access REST API.
 * <p>
 * This client wraps {@link BundleHttpClient} and exposes only the API endpoints
 * needed by the extension.
 */
@Slf4j
@RequiredArgsConstructor
public class BundleAccessHttpClient {

  /**
   * The underlying common HTTP client
   */
  private final BundleHttpClient httpClient;

  /**
   * Fetches lifecycle details for a given project.
   *
   * @param projectKey The key of the project.
   * @return A {@link GetLifecycleResponse} containing the lifecycle data.
   */
  @NonNull
  public GetLifecycleResponse getLifecycle(@NonNull String projectKey) {
    // ACCESS_API_V2 ends with a slash, so LIFECYCLE_URI has none. For key "demo" this gives
    // /access/api/v2/lifecycle?project_key=demo.
    String uri = ACCESS_API_V2 + LIFECYCLE_URI + "?project_key=" + projectKey;

    byte[] responseRaw = httpClient.executeGet(uri);
    // This API's fields are snake_case, unlike the camelCase GraphQL responses.
    return BundleJsonUtils.readSnakeCase(responseRaw, GetLifecycleResponse.class);
  }

  /**
   * Constant fields
   * ---------------
   */

  /**
   * Access REST API Path.
   */
  private static final String ACCESS_API_V2 = "/access/api/v2/";

  /**
   * The API endpoint used to get the lifecycle.
   */
  private static final String LIFECYCLE_URI = "lifecycle";

}
