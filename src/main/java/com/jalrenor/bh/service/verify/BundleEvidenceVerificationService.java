/*
 * Checks a release bundle evidence stored at a repo path in two stages: first the signature on its
 * DSSE envelope, then the stored artifact files against the checksums listed in its descriptor.
 * The signature stage reads the envelope, takes the key ID from its first signature and looks up
 * the key; a missing key yields UNVERIFIED rather than FAILURE. Only a SUCCESS from that stage
 * lets the checksum stage run. Once the envelope is read, errors in either stage are caught and
 * folded into a FAILURE result that keeps the envelope, so callers branch on status instead of
 * exceptions.
 */
package com.jalrenor.bh.service.verify;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.consumer.model.BundleArtifact;
import com.jalrenor.bh.acl.consumer.model.CryptoKeyPair;
import com.jalrenor.bh.acl.error.BundleConflictException;
import com.jalrenor.bh.acl.error.BundleInternalServerException;
import com.jalrenor.bh.acl.error.BundleNotFoundException;
import com.jalrenor.bh.acl.error.BundleWrappedException;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.model.bundle.BundleDescriptor;
import com.jalrenor.bh.model.bundle.BundleItemDescriptor;
import com.jalrenor.bh.service.BundleDescriptorService;
import com.jalrenor.bh.service.BundleSignatureService;
import com.jalrenor.bh.util.BundlePathUtils;
import com.jalrenor.cs.service.CryptoDsseSignaturesService;

import java.beans.ConstructorProperties;
import java.util.Optional;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.security.crypto.signing.dsse.model.Envelope;
import org.jfrog.security.crypto.signing.dsse.model.Signature;

@Slf4j
@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties({"bundleSignatureService", "bundleDescriptorService", "cryptoDsseSignaturesService", "bundleArtifactoryConsumerBridge"}))
public class BundleEvidenceVerificationService {

    private final BundleSignatureService bundleSignatureService;
    private final BundleDescriptorService bundleDescriptorService;
    private final CryptoDsseSignaturesService cryptoDsseSignaturesService;
    private final BundleArtifactoryConsumerBridge bundleArtifactoryConsumerBridge;

    /**
     * Verify an evidence by validating it's signature and artifacts against its local repo path.
     */
    @NonNull
    public VerificationResult verifyBundleEvidence(@NonNull String evidenceRepoPath) {
        // A FAILURE or an UNVERIFIED result is returned as is; checksums are only compared for
        // evidence whose signature checked out.
        VerificationResult sigResult = verifySignature(evidenceRepoPath);
        if (sigResult.status() != VerificationStatus.SUCCESS) {
            return sigResult;
        }

        // With a valid signature we can now verify its artifacts.
        return verifyChecksums(evidenceRepoPath, sigResult.envelope());
    }

    /**
     * Verify the evidence signature read from its local repo path, using the key referenced by its key ID.
     * Does not verify its artifacts.
     */
    @NonNull
    public VerificationResult verifySignature(@NonNull String evidenceRepoPath) throws BundleException {
        // Reading happens outside any try block, so a BundleException from readSignature reaches
        // the caller instead of becoming a FAILURE result.
        Envelope dsseEnvelope = bundleSignatureService.readSignature(evidenceRepoPath);
        return verifySignature(evidenceRepoPath, dsseEnvelope);
    }

    // Package-private second stage: it uses the envelope it is given, re-derives the bundle
    // context from the path, and returns SUCCESS only when the file count and every checksum
    // match.
    @NonNull
    VerificationResult verifyChecksums(@NonNull String evidenceRepoPath, @NonNull Envelope envelope) {
        try {
            // Build the bundle context from the evidence repo path
            BundleVersionCreateContext ctx = BundleVersionCreateContext.fromRepoPath(evidenceRepoPath);

            // Read evidence descriptor
            BundleDescriptor descriptor = bundleDescriptorService.readBundleDescriptor(ctx, envelope);

            // Compare the number of stored artifacts with the descriptor to detect missing files
            String bundleArtifactsPath = BundlePathUtils.buildBundleArtifactsPath(ctx);
            // The count check comes first: with 3 descriptor artifacts and 4 stored files, the
            // loop alone would miss the extra file, so this throws a conflict reading 3 != 4.
            long filesCount = bundleArtifactoryConsumerBridge.getFilesCount(bundleArtifactsPath);
            if (descriptor.getArtifacts().size() != filesCount) {
                throw new BundleConflictException(String.format("Release Bundle evidence %s has wrong number of files for %s: %d != %d",
                    evidenceRepoPath, bundleArtifactsPath, descriptor.getArtifacts().size(), filesCount));
            }

            // Verify its artifacts
            for (BundleItemDescriptor evidenceArtifact : descriptor.getArtifacts()) {
                String artifactRepoPath = BundlePathUtils.buildBundleArtifactsRepoPath(ctx, evidenceArtifact.getPackageType(), evidenceArtifact.getPath());
                BundleArtifact actualArtifact = bundleArtifactoryConsumerBridge.getFileInfo(artifactRepoPath);
                // StringUtils.equals is null-safe: a null stored sha2 against a non-null
                // descriptor checksum is a mismatch, while two nulls count as equal.
                if (!StringUtils.equals(actualArtifact.getSha2(), evidenceArtifact.getChecksum())) {
                    throw new BundleConflictException(String.format("Release Bundle evidence %s has wrong file checksum for %s: %s != %s",
                        evidenceRepoPath, artifactRepoPath, evidenceArtifact.getChecksum(), actualArtifact.getSha2()));
                }
            }
        } catch (BundleException ex) {
            // Bundle exceptions, including the conflicts thrown above, are returned unwrapped,
            // unlike the signature stage which wraps them.
            return VerificationResult.failure(envelope, ex);
        } catch (RuntimeException ex) {
            // Any other runtime error becomes an internal-server exception so the method still
            // returns a result.
            BundleInternalServerException cause = BundleExceptionFactory.buildInternalServerException(ex,
                "Failed to verify evidence artifacts of %s", evidenceRepoPath);
            return VerificationResult.failure(envelope, cause);
        }
        return VerificationResult.success(envelope);
    }

    // Returns SUCCESS only when the DSSE verification call completes without throwing; a missing
    // or blank key ID is a bad request and ends as FAILURE, while an unknown key ends as
    // UNVERIFIED.
    @NonNull
    private VerificationResult verifySignature(@NonNull String evidenceRepoPath, @NonNull Envelope envelope) {
        try {
            String kid = getKid(envelope);
            Optional<CryptoKeyPair> keyPair = getKeyPair(kid, evidenceRepoPath);
            if (keyPair.isEmpty()) {
                return VerificationResult.unverified(envelope);
            }
            cryptoDsseSignaturesService.verifySignature(keyPair.get(), envelope);
        } catch (BundleException ex) {
            BundleWrappedException cause = BundleExceptionFactory.buildWrappedException(ex,
                "Failed to verify evidence signature for %s", evidenceRepoPath);
            return VerificationResult.failure(envelope, cause);
        } catch (RuntimeException ex) {
            // Any unexpected error during verification is reported as an internal failure.
            BundleInternalServerException cause = BundleExceptionFactory.buildInternalServerException(ex,
                "Failed to verify evidence signature for %s", evidenceRepoPath);
            return VerificationResult.failure(envelope, cause);
        }
        return VerificationResult.success(envelope);
    }

    @NonNull
    private Optional<CryptoKeyPair> getKeyPair(@NonNull String kid, @NonNull String evidenceRepoPath) {
        try {
            // Only BundleNotFoundException is absorbed here; other bundle or runtime exceptions
            // from the key lookup reach the catch blocks in verifySignature and yield FAILURE.
            return Optional.of(cryptoDsseSignaturesService.getKeyPair(kid));
        } catch (BundleNotFoundException ex) {
            // A missing key leaves the evidence unverified rather than failed.
            log.warn("Could not verify the evidence {} because its key Id {} is does not exist in this Artifactory", evidenceRepoPath, kid, ex);
            return Optional.empty();
        }
    }

    @NonNull
    private static String getKid(@NonNull Envelope envelope) {
        // Only the first signature in the envelope is consulted; an envelope with none throws a
        // bad request.
        Signature signature = envelope.getSignatures().stream().findFirst()
            .orElseThrow(() -> BundleExceptionFactory.buildBadRequestException("Evidence has no signature"));
        // A null or blank key ID is rejected the same way, so getKeyPair never sees an empty kid.
        return Optional.ofNullable(signature.getKeyid())
            .filter(StringUtils::isNotBlank)
            .orElseThrow(() -> BundleExceptionFactory.buildBadRequestException("Evidence has no key ID"));
    }
}
