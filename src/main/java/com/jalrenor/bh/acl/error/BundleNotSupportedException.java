package com.jalrenor.bh.acl.error;

import com.jalrenor.bh.acl.error.base.BundleException;

/**
 * An operation that is not supported here, e.g. by the licence (HTTP 501).
 */
public class BundleNotSupportedException extends BundleException {

    /**
     * BundleExceptionFactory has no builder for this type, so construct it directly.
     */
    public BundleNotSupportedException(String message) {
        this(message, null);
    }

    public BundleNotSupportedException(String message, Throwable cause) {
        super(501, message, cause);
    }
}
