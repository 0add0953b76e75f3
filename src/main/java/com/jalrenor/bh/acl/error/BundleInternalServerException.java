/*
 * Signals an unexpected failure with status 500. The one-argument constructor leaves the cause
 * null, and both messages get the same text.
 */
package com.jalrenor.bh.acl.error;

import com.jalrenor.bh.acl.error.base.BundleException;

/**
 * An unexpected failure (HTTP 500).
 */
public class BundleInternalServerException extends BundleException {

    public BundleInternalServerException(String message) {
        this(message, null);
    }

    public BundleInternalServerException(String message, Throwable cause) {
        super(500, message, cause);
    }
}
