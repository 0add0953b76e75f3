package com.jalrenor.bh.acl.error;

import com.jalrenor.bh.acl.error.base.BundleException;

/**
 * A value or operation this version does not handle (HTTP 501).
 */
public class BundleNotImplementedException extends BundleException {

    /**
     * Same 501 as BundleNotSupportedException; only the type tells them apart.
     */
    public BundleNotImplementedException(String message) {
        this(message, null);
    }

    public BundleNotImplementedException(String message, Throwable cause) {
        super(501, message, cause);
    }
}
