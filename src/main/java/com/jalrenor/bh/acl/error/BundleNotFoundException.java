/*
 * Signals a missing resource with status 404.
 */
package com.jalrenor.bh.acl.error;

import com.jalrenor.bh.acl.error.base.BundleException;

/**
 * What was asked for does not exist (HTTP 404).
 */
public class BundleNotFoundException extends BundleException {

    /**
     * The cast is needed because a bare null would match both the (String, Throwable) and (String,
     * String) constructors.
     */
    public BundleNotFoundException(String message) {
        this(message, (Throwable) null);
    }

    public BundleNotFoundException(String message, Throwable cause) {
        super(404, message, cause);
    }

    /**
     * Lets the message shown to the caller differ from the logged one.
     */
    public BundleNotFoundException(String publicMessage, String internalMessage) {
        super(404, publicMessage, internalMessage, null);
    }
}
