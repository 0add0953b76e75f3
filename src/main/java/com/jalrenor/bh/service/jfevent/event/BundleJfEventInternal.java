/*
 * Defines the internal release bundle event, which has a single subtype for a deleted bundle and
 * is placed in the internal release bundle namespace instead of the public one. It reuses the
 * bundle payload type and the bundle subscription filter strategy, so subscribers filter it the
 * same way as the public bundle events.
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

public class BundleJfEventInternal extends AbstractEvent<BundlePayload> {

    @Getter
    private final BundlePayload payload;

    public BundleJfEventInternal(
            @NonNull BundleJfEventInternal.SubType subType,
            @NonNull BundlePayload payload
    ) {
        super(
                subType,
                BundleNotificationEventNamespace.RELEASE_BUNDLE_V2_INTERNAL,
                new BundleJfEventSubscriptionFilterStrategy()
        );
        this.payload = payload;
    }

    @NonNull
    public static BundleJfEventInternal deleted(@NonNull BundlePayload payload) {
        return new BundleJfEventInternal(SubType.RELEASE_BUNDLE_V2_DELETED, payload);
    }

    public enum SubType implements NotificationEventType {
        /**
         * As the only constant, it makes getAllTypesCodes return a one-element set holding
         * release_bundle_v2_deleted.
         */
        RELEASE_BUNDLE_V2_DELETED;

        @NonNull
        public static Set<String> getAllTypesCodes() {
            return Arrays.stream(values()).map(SubType::getCode).collect(Collectors.toUnmodifiableSet());
        }

        @NonNull
        public String getCode() {
            return toString().toLowerCase();
        }
    }
}
