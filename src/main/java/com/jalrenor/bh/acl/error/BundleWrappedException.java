package com.jalrenor.bh.acl.error;

import com.jalrenor.bh.acl.error.base.BundleException;

/**
 * Adds context to an error while keeping its HTTP status.
 */
public class BundleWrappedException extends BundleException {

    public BundleWrappedException(String message, BundleException cause) {
        // Copies the cause's status. A null cause fails here with NullPointerException.
        this(message, cause, cause.getStatusCode());
    }

    public BundleWrappedException(String message, Throwable cause, int statusCode) {
        super(statusCode, message, cause);
    }
}
