package com.jalrenor.bh.service;

import com.jalrenor.bh.acl.error.BundleForbiddenException;
import com.jalrenor.bh.metrics.BundleMetricsRegistry;
import com.jalrenor.cs.service.CryptoKeysService;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Service for crypto keys management.
 */
@RequiredArgsConstructor
public class BundleCryptoKeysService {
    private final CryptoKeysService cryptoKeysService;
    private final BundleMetricsRegistry metricsRegistry;
    private final BundleSysConfigService bundleSysConfigService;

    /**
     * Validates the specified key pair for creation.
     *
     * @param keyPairName The name of the key pair to validate.
     * @throws BundleForbiddenException If the key pair is not valid for creation.
     */
    public void validateKeyPairForCreation(@NonNull String keyPairName) {
        // Creation always blocks on an expired key pair.
        validate(keyPairName, true, "blocked_creations");
    }

    /**
     * Validates the specified key pair for promotion.
     *
     * @param keyPairName The name of the key pair to validate.
     * @throws BundleForbiddenException If the key pair is not valid for promotion.
     */
    public void validateKeyPairForPromotion(@NonNull String keyPairName) {
        // Promotion blocks on an expired key pair only when the system configuration enforces it.
        boolean blockIfExpired = bundleSysConfigService.isEnforceBlockingBundlePromotionWithExpiredKey();
        validate(keyPairName, blockIfExpired, "blocked_promotions");
    }

    /**
     * Validates the specified key pair.
     *
     * @param keyPairName  The name of the key pair to validate.
     * @param blockIfExpired If true, blocks if the key pair is expired.
     * @param event The event name.
     */
    private void validate(@NonNull String keyPairName, boolean blockIfExpired, @NonNull String event) {
        try {
            // Only BundleForbiddenException is counted as a blocking event, and it is rethrown
            // unchanged. Other exceptions pass through without a metric.
            cryptoKeysService.validateKeyPair(keyPairName, blockIfExpired);
        } catch (BundleForbiddenException ex) {
            metricsRegistry.reportBundleBlockingEvent(event);
            throw ex;
        }
    }
}
