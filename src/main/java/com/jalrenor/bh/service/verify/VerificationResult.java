/*
 * Pairs the checked envelope with its outcome; the three factories fix which status carries a
 * cause.
 */
package com.jalrenor.bh.service.verify;

import com.jalrenor.bh.acl.error.base.BundleException;

import jakarta.annotation.Nullable;

import lombok.NonNull;

import org.jfrog.security.crypto.signing.dsse.model.Envelope;

/**
 * Immutable record of Evidence verification result.
 */
public record VerificationResult(Envelope envelope, VerificationStatus status, @Nullable BundleException cause) {

    public static VerificationResult success(@NonNull Envelope envelope) {
        return new VerificationResult(envelope, VerificationStatus.SUCCESS, null);
    }

    public static VerificationResult unverified(@NonNull Envelope envelope) {
        return new VerificationResult(envelope, VerificationStatus.UNVERIFIED, null);
    }

    /**
     * Only this factory sets a cause, so cause is non-null exactly when status is FAILURE,
     * provided the canonical constructor is not called directly.
     */
    public static VerificationResult failure(@NonNull Envelope envelope, @NonNull BundleException cause) {
        return new VerificationResult(envelope, VerificationStatus.FAILURE, cause);
    }
}
