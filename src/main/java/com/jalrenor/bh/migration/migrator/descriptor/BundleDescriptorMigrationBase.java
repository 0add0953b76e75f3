/*
 * Chooses the key that signs a migrated descriptor. It prefers the key named by the existing
 * envelope's first signature. It falls back to any key the key service lists when that id is blank
 * or its lookup fails, and raises an internal server error only when no key is listed.
 */
package com.jalrenor.bh.migration.migrator.descriptor;

import com.google.common.base.Strings;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.cs.model.CryptoKeyPairName;
import com.jalrenor.cs.service.CryptoKeysService;

import java.util.Optional;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.security.crypto.signing.dsse.model.Envelope;
import org.jfrog.security.crypto.signing.dsse.model.Signature;

@Slf4j
@RequiredArgsConstructor
public abstract class BundleDescriptorMigrationBase {

    private final CryptoKeysService cryptoKeysService;

    protected @NonNull CryptoKeyPairName getSigningKey(
            @NonNull Envelope envelope,
            @NonNull String bundleName,
            @NonNull String bundleVersion
    ) throws BundleException {
        // A null first signature and a null key id both become an empty string, which skips the
        // lookup and goes straight to the fallback.
        var keyId = Optional.ofNullable(envelope.getSignatures().get(0))
                .map(Signature::getKeyid)
                .orElse("");

        try {
            if (!Strings.isNullOrEmpty(keyId)) {
                return cryptoKeysService.getKey(keyId);
            }
        } catch (BundleException bundleException) {
            // The failure is only logged, so a key that can no longer be resolved still lets
            // migration go on with another key.
            log.warn("Failed to get signing key {} of Release Bundle {}:{}", keyId, bundleName, bundleVersion);
        }

        return cryptoKeysService.getKeys().stream()
                .findAny()
                .orElseThrow(() -> BundleExceptionFactory.buildInternalServerException("Failed to get any signing key from Artifactory"));
    }

}
