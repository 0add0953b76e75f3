/*
 * Supplies the bearer token that BundleHttpClient puts on every request, creating an admin-scoped
 * token through the bridge's access client and caching it. A single-entry cache under a fixed key
 * keeps the token for 30 minutes after it is written. Tokens are issued for 35 minutes, so a
 * cached token is always refreshed before it lapses. Creation failures surface as internal server
 * exceptions.
 */
package com.jalrenor.bh.http.provider;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;

import java.util.concurrent.ExecutionException;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.jfrog.access.client.token.TokenRequest;

import static com.jalrenor.bh.acl.error.factory.BundleExceptionFactory.buildInternalServerException;
import static java.util.concurrent.TimeUnit.MINUTES;

@AllArgsConstructor
public class BundleAccessTokenProvider {

    /**
     * The five-minute margin means a token returned at minute 29 of its cache life still has about
     * 6 minutes of validity left.
     */
    private static final Long TOKEN_ACCESS_EXPIRATION_MIN = 35L;
    private static final Long TOKEN_CACHE_EXPIRATION_MIN = 30L;

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;

    private final Cache<String, String> adminTokenCache = initAdminTokenCache();

    @NonNull
    public String getAdminServiceToken() {
        try {
            // The constant key keeps a single entry, and Guava runs the loader once per missing
            // key while concurrent callers wait for that result.
            return "Bearer " + adminTokenCache.get("_", this::createServiceToken);
        } catch (ExecutionException e) {
            throw buildInternalServerException("Failed to acquire access token: %s", e.getMessage());
        }
    }

    @NonNull
    private String createServiceToken() {
        TokenRequest tokenRequest = buildInternalTokenRequest();
        // Only the reference token is returned, and an absent one is turned into an internal
        // server exception.
        return bridgeToArtifactory.getAccessClient().token().create(tokenRequest).getReferenceToken()
                .orElseThrow(() -> buildInternalServerException("Failed to acquire access token"));
    }

    @NonNull
    private TokenRequest buildInternalTokenRequest() {
        String tokenScope = "applied-permissions/admin";
        String audience = "*@*";
        return TokenRequest.builder()
                .audience(audience)
                .scopes(tokenScope)
                .expiresIn(MINUTES.toSeconds(TOKEN_ACCESS_EXPIRATION_MIN))
                .subject(bridgeToArtifactory.getServiceId())
                .includeReferenceToken(true)
                .build();
    }

    @NonNull
    private static Cache<String, String> initAdminTokenCache() {
        // A size of 1 is enough because only the single fixed key is ever stored.
        return CacheBuilder.newBuilder()
                .maximumSize(1)
                .expireAfterWrite(TOKEN_CACHE_EXPIRATION_MIN, MINUTES)
                .build();
    }
}
