/*
 * Signals an invalid request with status 400. The one-argument constructor leaves the cause null,
 * and both messages get the same text.
 */
package com.jalrenor.bh.acl.error;

import com.jalrenor.bh.acl.error.base.BundleException;

/**
 * The request is invalid (HTTP 400).
 */
public class BundleBadRequestException extends BundleException {

    public BundleBadRequestException(String message) {
        this(message, null);
    }

    public BundleBadRequestException(String message, Throwable cause) {
        super(400, message, cause);
    }
}
