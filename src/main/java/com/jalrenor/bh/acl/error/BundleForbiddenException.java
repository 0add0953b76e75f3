package com.jalrenor.bh.acl.error;

import com.jalrenor.bh.acl.error.base.BundleException;

/**
 * The user may not do what was asked (HTTP 403).
 */
public class BundleForbiddenException extends BundleException {

    /**
     * BundleXrayForbiddenException extends this, so catching this type also catches Xray blocks.
     */
    public BundleForbiddenException(String message) {
        this(message, null);
    }

    public BundleForbiddenException(String message, Throwable cause) {
        super(403, message, cause);
    }
}
