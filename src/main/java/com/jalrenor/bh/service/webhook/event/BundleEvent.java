/*
 * Public webhook event for the start, failure and completion of a release bundle version, wrapping
 * a BundlePayload under the RELEASE_BUNDLE_V2 namespace. The three static factories each fix one
 * subtype, and the enum supplies the subtypes and their string codes.
 */
package com.jalrenor.bh.service.webhook.event;

import static com.jalrenor.bh.service.webhook.event.BundleEvent.SubType.RELEASE_BUNDLE_V2_COMPLETED;
import static com.jalrenor.bh.service.webhook.event.BundleEvent.SubType.RELEASE_BUNDLE_V2_FAILED;
import static com.jalrenor.bh.service.webhook.event.BundleEvent.SubType.RELEASE_BUNDLE_V2_STARTED;
import static com.jalrenor.bh.service.webhook.namespace.BundleNotificationEventNamespace.RELEASE_BUNDLE_V2;
import static java.util.Arrays.stream;
import static java.util.stream.Collectors.toUnmodifiableSet;

import com.jalrenor.bh.service.webhook.filter.strategy.BundleEventSubscriptionFilterStrategy;
import com.jalrenor.bh.service.webhook.model.BundlePayload;

import java.util.Set;

import lombok.Getter;
import lombok.NonNull;

import org.jfrog.jfevent.event.AbstractEvent;
import org.jfrog.jfevent.event.NotificationEventType;

public class BundleEvent extends AbstractEvent<BundlePayload> {
    @Getter
    private final BundlePayload payload;

    public BundleEvent(@NonNull SubType subType, @NonNull BundlePayload payload) {
        super(subType, RELEASE_BUNDLE_V2, new BundleEventSubscriptionFilterStrategy());
        // The project key is copied from the payload onto the event itself, so the two always
        // agree on it.
        setProjectKey(payload.getProjectKey());
        this.payload = payload;
    }

    @NonNull
    public static BundleEvent started(@NonNull BundlePayload payload) {
        return new BundleEvent(RELEASE_BUNDLE_V2_STARTED, payload);
    }

    @NonNull
    public static BundleEvent failed(@NonNull BundlePayload payload) {
        return new BundleEvent(RELEASE_BUNDLE_V2_FAILED, payload);
    }

    @NonNull
    public static BundleEvent completed(@NonNull BundlePayload payload) {
        return new BundleEvent(RELEASE_BUNDLE_V2_COMPLETED, payload);
    }

    public enum SubType implements NotificationEventType {
        RELEASE_BUNDLE_V2_STARTED,
        RELEASE_BUNDLE_V2_COMPLETED,
        RELEASE_BUNDLE_V2_FAILED;

        @NonNull
        public static Set<String> getAllTypesCodes() {
            // Builds a new unmodifiable set of the three codes on each call.
            return stream(values())
                    .map(SubType::getCode)
                    .collect(toUnmodifiableSet());
        }

        @NonNull
        public String getCode() {
            // The code is the constant name in lower case, e.g. RELEASE_BUNDLE_V2_FAILED becomes
            // release_bundle_v2_failed.
            return toString().toLowerCase();
        }
    }
}
