package com.jalrenor.bh.service;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.util.BundleJsonUtils;
import com.jalrenor.bh.validator.BundlePathValidator;
import com.jalrenor.cs.service.CryptoDsseSignaturesService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.security.crypto.signing.dsse.model.Envelope;

import static com.jalrenor.bh.acl.error.factory.BundleExceptionFactory.buildForbiddenException;
import static com.jalrenor.bh.acl.error.factory.BundleExceptionFactory.buildInternalServerException;

/**
 * Service for managing bundle envelopes (signatures in the form of DSSE).
 */
@Slf4j
@RequiredArgsConstructor
public class BundleEnvelopeService {

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final BundlePathValidator bundlePathValidator;
    private final CryptoDsseSignaturesService cryptoDsseSignaturesService;

    /**
     * Read the signature envelope from the specified path in repository.
     *
     * @param repoPath - the path to read a signature from
     * @return envelope object from the provided path
     * @throws BundleException - if path is missing or invalid, or the envelope can't be read
     */
    @NonNull
    public Envelope readEnvelope(@NonNull String repoPath) throws BundleException {
        // The validator rejects a missing path first, so the caller gets its error rather than a
        // read failure.
        bundlePathValidator.validatePathExistence(repoPath);

        try (InputStream input = bridgeToArtifactory.readFile(repoPath)) {
            return BundleJsonUtils.readCamelCase(input, Envelope.class);
        } catch (IOException e) {
            throw buildInternalServerException(e, "Failed to retrieve a signature at path: %s", repoPath);
        }
    }

    /**
     * Store signature envelope in repository.
     *
     * @param repoPath - the path to store a signature at
     * @param envelope - signature to store
     */
    public void storeEnvelope(@NonNull String repoPath, @NonNull Envelope envelope) {
        // Written in camelCase to match readEnvelope. Changing one side without the other makes
        // stored envelopes unreadable.
        byte[] rawEnvelope = BundleJsonUtils.writeBytesCamelCase(envelope);
        bridgeToArtifactory.storeFile(repoPath, rawEnvelope);
    }

    /**
     * Delete signature envelope from repository.
     *
     * @param repoPath - the path to delete a signature from
     */
    public void deleteEnvelope(@NonNull String repoPath) {
        bridgeToArtifactory.deleteFile(repoPath);
    }

    /**
     * Verify that the envelope carries at least one valid signature.
     *
     * @param envelope - signature to validate
     * @throws BundleException - if {@link Envelope} contains no signatures or none of them can be verified
     */
    public void validateEnvelopeSignature(@NonNull Envelope envelope) {
        // An envelope without signatures is refused as forbidden before any verification is
        // attempted.
        if (envelope.getSignatures().isEmpty()) {
            throw buildForbiddenException("Failed to verify the signature, no signatures found");
        }

        // anyMatch stops at the first signature that verifies, so later ones are not checked. The
        // key id is used as the trusted key alias, and a null key id counts as a failed signature.
        boolean isValidSignature = envelope.getSignatures().stream().anyMatch(signature -> {
            try {
                String trustedKeyAlias = Objects.requireNonNull(signature.getKeyid(), "Missing key id");
                cryptoDsseSignaturesService.verifySignature(envelope, trustedKeyAlias);
                return true;
            } catch (Exception e) {
                // Any failure during verification counts as an invalid signature
                log.warn("Failed to verify signature: {}", signature, e);
                return false;
            }
        });

        // Only one signature needs to verify. Failing all of them is reported as forbidden, not as
        // a server error.
        if (!isValidSignature) {
            throw buildForbiddenException("Failed to verify the signature, no valid signatures found");
        }
    }
}
