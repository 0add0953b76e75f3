/*
 * Defines the public release bundle event, with four lifecycle subtypes that each carry a bundle
 * payload. Every instance goes in the release bundle namespace with its own new bundle
 * subscription filter strategy, so the static factories differ only in the subtype they pass. The
 * nested enum turns the subtypes into lowercase string codes.
 */
package com.jalrenor.bh.service.jfevent.event;

import com.jalrenor.bh.service.jfevent.filter.strategy.BundleJfEventSubscriptionFilterStrategy;
import com.jalrenor.bh.service.jfevent.model.BundlePayload;
import com.jalrenor.bh.service.webhook.namespace.BundleNotificationEventNamespace;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NonNull;

import org.jfrog.jfevent.event.AbstractEvent;
import org.jfrog.jfevent.event.NotificationEventType;

public class BundleJfEvent extends AbstractEvent<BundlePayload> {
    @Getter
    private final BundlePayload payload;

    /**
     * Public, so callers can pass any subtype directly instead of going through the named
     * factories.
     */
    public BundleJfEvent(
        @NonNull BundleJfEvent.SubType subType,
        @NonNull BundlePayload payload
    ) {
        super(
            subType,
            BundleNotificationEventNamespace.RELEASE_BUNDLE_V2,
            new BundleJfEventSubscriptionFilterStrategy()
        );
        this.payload = payload;
    }

    @NonNull
    public static BundleJfEvent started(@NonNull BundlePayload payload) {
        return new BundleJfEvent(SubType.RELEASE_BUNDLE_V2_STARTED, payload);
    }

    @NonNull
    public static BundleJfEvent pending(@NonNull BundlePayload payload) {
        return new BundleJfEvent(SubType.RELEASE_BUNDLE_V2_PENDING, payload);
    }

    @NonNull
    public static BundleJfEvent failed(@NonNull BundlePayload payload) {
        return new BundleJfEvent(SubType.RELEASE_BUNDLE_V2_FAILED, payload);
    }

    @NonNull
    public static BundleJfEvent completed(@NonNull BundlePayload payload) {
        return new BundleJfEvent(SubType.RELEASE_BUNDLE_V2_COMPLETED, payload);
    }

    public enum SubType implements NotificationEventType {
        RELEASE_BUNDLE_V2_STARTED,
        RELEASE_BUNDLE_V2_PENDING,
        RELEASE_BUNDLE_V2_COMPLETED,
        RELEASE_BUNDLE_V2_FAILED;

        @NonNull
        public static Set<String> getAllTypesCodes() {
            // Maps all four constants through getCode into a set that cannot be modified, for
            // example containing release_bundle_v2_started and release_bundle_v2_failed.
            return Arrays.stream(values()).map(SubType::getCode).collect(Collectors.toUnmodifiableSet());
        }

        @NonNull
        public String getCode() {
            // An enum's toString returns the constant name unless it is overridden, so
            // RELEASE_BUNDLE_V2_COMPLETED yields release_bundle_v2_completed.
            return toString().toLowerCase();
        }
    }
}
