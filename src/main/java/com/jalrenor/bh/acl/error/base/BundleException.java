package com.jalrenor.bh.acl.error.base;

import lombok.Getter;

/**
 * Base of the module's errors: carries the HTTP status the host answers with, the message shown to the API caller
 * and the message written to the log.
 */
@Getter
public class BundleException extends RuntimeException {

    private final int statusCode;
    private final String publicMessage;
    private final String internalMessage;

    public BundleException(int statusCode, String publicMessage, String internalMessage, Throwable cause) {
        // The internal message goes to RuntimeException, so getMessage and stack traces show it
        // rather than the public one.
        super(internalMessage, cause);
        this.statusCode = statusCode;
        this.publicMessage = publicMessage;
        this.internalMessage = internalMessage;
    }

    public BundleException(int statusCode, String message, Throwable cause) {
        // Both messages are the same text here.
        this(statusCode, message, message, cause);
    }
}
