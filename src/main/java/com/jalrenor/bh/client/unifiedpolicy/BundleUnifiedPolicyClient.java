package com.jalrenor.bh.client.unifiedpolicy;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.error.BundleWrappedException;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.client.unifiedpolicy.model.UnifiedPolicyRequest;
import com.jalrenor.bh.client.unifiedpolicy.model.UnifiedPolicyResponse;
import com.jalrenor.bh.util.BundleJsonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClients;

/**
 * Calls the unified policy evaluate endpoint through the router URL and maps transport and HTTP
 * failures to bundle exceptions. The shared HTTP client is built lazily on first use.
 */
@Slf4j
@RequiredArgsConstructor
public class BundleUnifiedPolicyClient {

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;

    /**
     * Holds the shared client. It is created once by initHttpClient and then reused for every
     * call.
     */
    private final AtomicReference<CloseableHttpClient> httpClient = new AtomicReference<>();

    private static final String EVALUATE_URI = "/unifiedpolicy/api/v1/evaluate";
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    /**
     * 60000 ms. This is applied per request to the evaluate POST only, in place of the 15000 ms
     * socket timeout in the client's default config.
     */
    private static final int SOCKET_TIMEOUT_MS = (int) TimeUnit.MINUTES.toMillis(1);

    /**
     * This method is used to get a unified policy decision based on the request.
     *
     * @param request The unified policy request to evaluate.
     * @return The unified policy response containing the decision.
     * @throws BundleException If an error occurs during evaluation.
     */
    @NonNull
    public UnifiedPolicyResponse getPolicyDecision(@NonNull UnifiedPolicyRequest request) throws BundleException {
        // The request and response are both snake_case JSON, so the field names in the model
        // classes must match the service's keys in that form.
        HttpEntity entity = buildHttpEntity(request);
        byte[] responseBytes = executeHttpRequest(entity);
        return BundleJsonUtils.readSnakeCase(responseBytes, UnifiedPolicyResponse.class);
    }

    /**
     * Executes the HTTP request to the unified policy service.
     *
     * @param entity The HTTP entity containing the request body.
     * @return The response body as a byte array.
     * @throws BundleException If an error occurs during the HTTP request.
     */
    private byte[] executeHttpRequest(@NonNull HttpEntity entity) throws BundleException {
        HttpRequestBase request = buildHttpPostRequest(entity);
        // Try-with-resources closes the response on every path, including the error throw, so its
        // connection is released.
        try (CloseableHttpResponse response = getHttpClient().execute(request)) {
            int statusCode = response.getStatusLine().getStatusCode();
            if (!isSuccessfulResponseCode(statusCode)) {
                String reason = extractErrorMessage(response);
                log.warn("Unified policy Service API (POST {}) returned status code: {}, reason: {}", EVALUATE_URI, statusCode, reason);
                // The status code travels with the exception, so callers can tell a policy service
                // rejection from a transport failure.
                throw new BundleWrappedException(reason, new RuntimeException(reason), statusCode);
            }
            // A 2xx reply with no body becomes an IOException. The catch below then reports it as
            // an internal server error.
            return IOUtils.toByteArray(Optional.ofNullable(response.getEntity())
                    .orElseThrow(() -> new IOException("No response entity"))
                    .getContent());
        } catch (IOException e) {
            // Connect and read timeouts arrive here as IOExceptions and are reported the same way.
            String errorMessage = String.format("Failed to invoke unified policy API (POST %s)", EVALUATE_URI);
            throw BundleExceptionFactory.buildInternalServerException(errorMessage, e);
        }
    }

    /**
     * Extracts the error message from the HTTP response.
     *
     * @param response The HTTP response from which to extract the error message.
     * @return The error message extracted from the response.
     */
    @NonNull
    private String extractErrorMessage(@NonNull HttpResponse response) {
        // The error body is read with the same response model, and its explanation field becomes
        // the reason.
        try (InputStream is = Optional.ofNullable(response.getEntity())
                .orElseThrow(() -> new IOException("No response entity"))
                .getContent()) {
            UnifiedPolicyResponse responseBody = BundleJsonUtils.readSnakeCase(is, UnifiedPolicyResponse.class);
            return Optional.ofNullable(responseBody.getExplanation())
                    .orElse("Unified policy decision ended with an unexpected error");
        } catch (Exception e) {
            log.error("Failed to parse Unified Policy error response: {}, status: {}", e.getMessage(), response.getStatusLine().getStatusCode(), e);
            return "Unified policy decision ended with an unexpected error";
        }
    }

    /**
     * Creates an HTTP POST request to the unified policy service with the given entity.
     *
     * @param entity The HTTP entity to include in the request.
     * @return An HttpRequestBase object representing the POST request.
     * @throws BundleException If an error occurs while building the request.
     */
    @NonNull
    private HttpRequestBase buildHttpPostRequest(@NonNull HttpEntity entity) throws BundleException {
        // The path is appended as is. A router URL ending in "/" would produce
        // "//unifiedpolicy/...".
        String url = bridgeToArtifactory.getRouterUrl() + EVALUATE_URI;
        HttpPost httpPost = new HttpPost(url);
        httpPost.setEntity(entity);
        RequestConfig requestConfig = RequestConfig.custom()
                .setSocketTimeout(SOCKET_TIMEOUT_MS)
                .build();
        httpPost.setConfig(requestConfig);
        return httpPost;
    }

    /**
     * Builds an HTTP entity from the unified policy request.
     *
     * @param request The unified policy request to convert into an HTTP entity.
     * @return An HttpEntity containing the JSON representation of the request.
     */
    @NonNull
    private static HttpEntity buildHttpEntity(@NonNull UnifiedPolicyRequest request) {
        String json = BundleJsonUtils.writeJsonSnakeCase(request);
        return EntityBuilder.create()
                .setText(json)
                .setContentType(ContentType.APPLICATION_JSON)
                .build();
    }

    /**
     * Any 2xx code counts as success, both ends included.
     */
    private static boolean isSuccessfulResponseCode(int statusCode) {
        return statusCode >= 200 && statusCode <= 299;
    }

    /**
     * Gets the HTTP client used to make requests to the unified policy service.
     * If the client is not initialized, it will be created.
     *
     * @return An instance of CloseableHttpClient.
     */
    @NonNull
    public CloseableHttpClient getHttpClient() {
        // This unsynchronized check keeps calls after the first off the lock. initHttpClient
        // checks again under the lock.
        if (Objects.isNull(httpClient.get())) {
            initHttpClient();
            log.info("Initialized unified policy http client successfully");
        }
        return httpClient.get();
    }

    /**
     * The re-check under the lock means threads that all saw null still build only one client.
     */
    private synchronized void initHttpClient() {
        if (Objects.isNull(httpClient.get())) {
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(CONNECT_TIMEOUT_MS)
                    .setSocketTimeout(CONNECT_TIMEOUT_MS)
                    .build();
            CloseableHttpClient innerHttpClient = HttpClients.custom()
                    .setDefaultRequestConfig(requestConfig)
                    .setRetryHandler(new DefaultHttpRequestRetryHandler(0, false))
                    .build();
            httpClient.set(innerHttpClient);
        }
    }
}
