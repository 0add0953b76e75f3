package com.jalrenor.bh.acl.error;

/**
 * Xray blocks the operation (HTTP 403).
 */
public class BundleXrayForbiddenException extends BundleForbiddenException {

    /**
     * Only this message-only form exists, so no cause can be attached.
     */
    public BundleXrayForbiddenException(String message) {
        super(message);
    }
}
