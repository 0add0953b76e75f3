/*
 * Uses status 409, the same as BundleConflictException, so a caller must tell the two apart by
 * type, not by status.
 */
package com.jalrenor.bh.acl.error;

import com.jalrenor.bh.acl.error.base.BundleException;

/**
 * Another update holds the bundle's lock (HTTP 409).
 */
public class BundleUpdateLockException extends BundleException {

    public BundleUpdateLockException(String message) {
        this(message, null);
    }

    public BundleUpdateLockException(String message, Throwable cause) {
        super(409, message, cause);
    }
}
