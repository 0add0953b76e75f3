/*
 * Reads and writes DSSE signature envelopes as JSON files in the repository through the
 * Artifactory bridge. Both directions use camel-case JSON mapping, so a stored envelope reads back
 * with the same field names. Reading checks first that the path exists; storing writes the bytes
 * without that check.
 */
package com.jalrenor.bh.service;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.util.BundleJsonUtils;
import com.jalrenor.bh.validator.BundlePathValidator;

import java.io.IOException;
import java.io.InputStream;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.security.crypto.signing.dsse.model.Envelope;

@Slf4j
@RequiredArgsConstructor
public class BundleSignatureService {

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final BundlePathValidator bundlePathValidator;

    @NonNull
    public Envelope readSignature(@NonNull String repoPath) throws BundleException {
        bundlePathValidator.validatePathExistence(repoPath);

        // The stream is closed by try-with-resources. An IOException from reading or closing is
        // rethrown as an internal server error that names the path.
        try (InputStream input = bridgeToArtifactory.readFile(repoPath)) {
            return BundleJsonUtils.readCamelCase(input, Envelope.class);
        } catch (IOException e) {
            throw BundleExceptionFactory.buildInternalServerException(e, "Failed to retrieve a signature at path: %s", repoPath);
        }
    }

    public void storeSignature(@NonNull String repoPath, @NonNull Envelope envelope) {
        byte[] rawEnvelope = BundleJsonUtils.writeBytesCamelCase(envelope);
        bridgeToArtifactory.storeFile(repoPath, rawEnvelope);
    }
}
