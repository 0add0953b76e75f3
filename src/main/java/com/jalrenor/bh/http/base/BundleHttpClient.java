/*
 * Sends GET and POST calls to paths under the router URL from the Artifactory bridge and returns
 * the raw response body as bytes. Each public method builds a request by prefixing the path with
 * the router URL, attaching a JSON entity for POST and setting the cached admin bearer token, then
 * runs it on the shared client from the provider. A status outside 2xx becomes a wrapped exception
 * that carries the body text and the status. An empty successful body or an I/O failure becomes an
 * internal server exception. Each response is closed here, while the client itself stays owned by
 * the provider.
 */
package com.jalrenor.bh.http.base;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.error.BundleWrappedException;
import com.jalrenor.bh.http.provider.BundleAccessTokenProvider;
import com.jalrenor.bh.http.provider.BundleHttpClientProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;

import static com.jalrenor.bh.acl.error.factory.BundleExceptionFactory.buildInternalServerException;

@Slf4j
public class BundleHttpClient {

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final BundleAccessTokenProvider accessTokenProvider;
    private final BundleHttpClientProvider httpClientProvider;

    public BundleHttpClient(@NonNull BundleArtifactoryConsumerBridge bridgeToArtifactory,
                            @NonNull BundleAccessTokenProvider accessTokenProvider,
                            @NonNull BundleHttpClientProvider httpClientProvider) {
        this.bridgeToArtifactory = bridgeToArtifactory;
        this.accessTokenProvider = accessTokenProvider;
        this.httpClientProvider = httpClientProvider;
    }

    public byte[] executeGet(@NonNull String uri) {
        // The empty body string is never used, because HttpGet does not enclose an entity.
        return execute(buildHttpRequest(uri, "GET", ""));
    }

    public byte[] executePost(@NonNull String uri, @NonNull String json) {
        return execute(buildHttpRequest(uri, "POST", json));
    }

    private byte[] execute(@NonNull HttpRequestBase request) {
        CloseableHttpClient httpClient = httpClientProvider.getHttpClient();
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            // The body is read before the status check so that error text can become the exception
            // message, and a failed read yields an empty array rather than an exception.
            byte[] entityRaw = readResponseEntity(response);
            int status = response.getStatusLine().getStatusCode();
            if (!isSuccessfulResponseCode(status)) {
                // Decodes with the platform default charset.
                String message = new String(entityRaw);
                log.warn("HTTP API: {}, status code: {}, reason: {}", request.getURI(), status, message);
                // For example, a 404 with body "not found" gives an exception whose message is
                // "not found" and whose status is 404.
                throw new BundleWrappedException(message, new RuntimeException(message), status);
            }
            // Reached by a 2xx response with no entity or a zero-length body (such as 204), since
            // readResponseEntity returns an empty array in both cases.
            if (entityRaw.length == 0) {
                throw buildInternalServerException("Failed to read response from HTTP API: %s", request.getURI());
            }
            return entityRaw;
        } catch (IOException e) {
            // Covers connection failures and the connect and socket timeouts set by the provider,
            // because retries are disabled there.
            throw buildInternalServerException(e, "Failed to invoke HTTP API: %s", request.getURI());
        }
    }

    @NonNull
    private HttpRequestBase buildHttpRequest(@NonNull String uri, @NonNull String method, @NonNull String json) {
        // Plain concatenation with no separator added, so the caller's path must supply any
        // leading slash.
        String url = bridgeToArtifactory.getRouterUrl() + uri;
        // The public methods pass only GET or POST, and the default arm rejects any other value.
        HttpRequestBase request = switch (method) {
            case "GET" -> new HttpGet(url);
            case "POST" -> new HttpPost(url);
            default -> throw new IllegalArgumentException("Unexpected value: " + method);
        };
        // Of the two request types, only HttpPost encloses an entity, so GET requests carry no
        // body.
        if (request instanceof HttpEntityEnclosingRequest) {
            ((HttpEntityEnclosingRequest) request).setEntity(buildHttpEntity(json));
        }
        // Building a request may create a new token when the provider's cached one has expired.
        populateAuthorizationHeader(request);
        return request;
    }

    // No per-request config: the client's default one (connect and socket timeouts) applies
    private void populateAuthorizationHeader(@NonNull HttpRequestBase request) {
        request.setHeader(HttpHeaders.AUTHORIZATION, accessTokenProvider.getAdminServiceToken());
    }

    @NonNull
    private HttpEntity buildHttpEntity(@NonNull String json) {
        // The JSON text is sent as application/json.
        return EntityBuilder.create()
                .setContentType(ContentType.APPLICATION_JSON)
                .setText(json)
                .build();
    }

    private byte[] readResponseEntity(@NonNull HttpResponse response) {
        // Try-with-resources closes the content stream after the whole body is copied into memory.
        try (InputStream content = streamResponseEntity(response)) {
            return IOUtils.toByteArray(content);
        } catch (Exception e) {
            // Also catches the IOException raised for a missing entity, so execute sees an empty
            // error message or a failed read.
            return new byte[0];  // In case of an unexpected error we ignore the returned errors message
        }
    }

    @NonNull
    private InputStream streamResponseEntity(@NonNull HttpResponse response) throws IOException {
        // A null entity becomes an IOException, which readResponseEntity turns into an empty
        // array.
        return Optional.ofNullable(response.getEntity())
                .orElseThrow(() -> new IOException("No response entity"))
                .getContent();
    }

    private boolean isSuccessfulResponseCode(int status) {
        // The range is half-open, 200 to 299: 204 passes, while 199 and 300 fail.
        return HttpStatus.SC_OK <= status && status < HttpStatus.SC_MULTIPLE_CHOICES;
    }
}
