/*
 * Webhook namespaces for release bundle events; each constant's code is its name in lower case.
 */
package com.jalrenor.bh.service.webhook.namespace;

import lombok.NonNull;

import org.jfrog.jfevent.event.NotificationEventNamespace;

/**
 * The notification (webhook) namespaces of release bundle events.
 */
public enum BundleNotificationEventNamespace implements NotificationEventNamespace {
    RELEASE_BUNDLE_V2,
    RELEASE_BUNDLE_V2_INTERNAL,
    RELEASE_BUNDLE_V2_PROMOTION;

    @NonNull
    @Override
    public String getCode() {
        // Derived from the constant name, e.g. RELEASE_BUNDLE_V2_PROMOTION gives
        // "release_bundle_v2_promotion", so renaming a constant changes its published code.
        return toString().toLowerCase();
    }
}
