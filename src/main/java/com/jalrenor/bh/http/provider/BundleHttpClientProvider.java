/*
 * Builds one Apache HttpClient at construction and exposes it through a Lombok getter for
 * BundleHttpClient to share. Its default request config sets a 15-second connect timeout and a
 * 1-minute socket timeout, and retries are turned off.
 */
package com.jalrenor.bh.http.provider;

import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClients;

@Slf4j
public class BundleHttpClientProvider {

    // HTTP API timeouts
    private static final int CONNECT_TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(15L);
    /**
     * In milliseconds these are 15000 and 60000, cast to int because RequestConfig takes int
     * values.
     */
    private static final int SOCKET_TIMEOUT_MS = (int) TimeUnit.MINUTES.toMillis(1L);
    @Getter private final CloseableHttpClient httpClient;

    public BundleHttpClientProvider() {
        RequestConfig requestConfig = buildRequestConfig();
        this.httpClient = buildCloseableHttpClient(requestConfig);
    }

    @NonNull
    private RequestConfig buildRequestConfig() {
        return RequestConfig.custom()
                .setConnectTimeout(CONNECT_TIMEOUT_MS)
                .setSocketTimeout(SOCKET_TIMEOUT_MS)
                .build();
    }

    @NonNull
    private CloseableHttpClient buildCloseableHttpClient(@NonNull RequestConfig requestConfig) {
        // A retry count of 0 with sent-request retry off means no request, POST included, is ever
        // resent, so an IOException goes straight to the caller.
        int retryCount = 0;
        boolean requestSentRetryEnabled = false;
        return HttpClients.custom()
                .setDefaultRequestConfig(requestConfig)
                .setRetryHandler(new DefaultHttpRequestRetryHandler(retryCount, requestSentRetryEnabled))
                .build();
    }
}
