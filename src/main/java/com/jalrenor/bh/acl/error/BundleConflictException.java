package com.jalrenor.bh.acl.error;

import com.jalrenor.bh.acl.error.base.BundleException;

/**
 * The request conflicts with the current state (HTTP 409).
 */
public class BundleConflictException extends BundleException {

    /**
     * Shares 409 with BundleUpdateLockException, which is not a subclass of this one.
     */
    public BundleConflictException(String message) {
        this(message, null);
    }

    public BundleConflictException(String message, Throwable cause) {
        super(409, message, cause);
    }
}
