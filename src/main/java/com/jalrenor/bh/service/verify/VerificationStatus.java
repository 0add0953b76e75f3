package com.jalrenor.bh.service.verify;

/**
 * Outcome of an evidence verification.
 */
public enum VerificationStatus {
    /**
     * Evidence verification was successful.
     */
    SUCCESS,
    /**
     * Evidence verification failed.
     */
    FAILURE,
    /**
     * Signature verification was not attempted because no key was found.
     */
    UNVERIFIED,
}
