/*
 * Models the internal-namespace release-bundle event that carries a BundlePayload, with three
 * subtypes of deletion or federated distribution. Callers build instances through the static
 * factories, each fixing one SubType and passing it with the payload to the constructor. The
 * constructor hands the subtype, the internal namespace and a bundle subscription filter strategy
 * to AbstractEvent, then copies the payload's project key onto the event.
 */
package com.jalrenor.bh.service.webhook.event;

import static com.jalrenor.bh.service.webhook.event.BundleEventInternal.SubType.RELEASE_BUNDLE_V2_DELETED;
import static com.jalrenor.bh.service.webhook.event.BundleEventInternal.SubType.RELEASE_BUNDLE_V2_DISTRIBUTION_DELETED_FEDERATED;
import static com.jalrenor.bh.service.webhook.event.BundleEventInternal.SubType.RELEASE_BUNDLE_V2_DISTRIBUTION_FEDERATED;
import static com.jalrenor.bh.service.webhook.namespace.BundleNotificationEventNamespace.RELEASE_BUNDLE_V2_INTERNAL;
import static java.util.Arrays.stream;
import static java.util.stream.Collectors.toUnmodifiableSet;

import com.jalrenor.bh.service.webhook.filter.strategy.BundleEventSubscriptionFilterStrategy;
import com.jalrenor.bh.service.webhook.model.BundlePayload;

import java.util.Set;

import lombok.Getter;
import lombok.NonNull;

import org.jfrog.jfevent.event.AbstractEvent;
import org.jfrog.jfevent.event.NotificationEventType;

/**
 * The same as {@link BundleEvent} but published under the internal namespace.
 */
public class BundleEventInternal extends AbstractEvent<BundlePayload> {
    @Getter
    private final BundlePayload payload;

    public BundleEventInternal(@NonNull SubType subType, @NonNull BundlePayload payload) {
        // Each event gets its own new filter strategy instance; no strategy is shared between
        // events.
        super(subType, RELEASE_BUNDLE_V2_INTERNAL, new BundleEventSubscriptionFilterStrategy());
        setProjectKey(payload.getProjectKey());
        this.payload = payload;
    }

    @NonNull
    public static BundleEventInternal deleted(@NonNull BundlePayload payload) {
        return new BundleEventInternal(RELEASE_BUNDLE_V2_DELETED, payload);
    }

    @NonNull
    public static BundleEventInternal distributed(@NonNull BundlePayload payload) {
        // A distributed bundle maps to the federated distribution subtype, not to a plain
        // distribution subtype.
        return new BundleEventInternal(RELEASE_BUNDLE_V2_DISTRIBUTION_FEDERATED, payload);
    }

    @NonNull
    public static BundleEventInternal distributionDeleted(@NonNull BundlePayload payload) {
        return new BundleEventInternal(RELEASE_BUNDLE_V2_DISTRIBUTION_DELETED_FEDERATED, payload);
    }

    public enum SubType implements NotificationEventType {
        RELEASE_BUNDLE_V2_DELETED,
        RELEASE_BUNDLE_V2_DISTRIBUTION_FEDERATED,
        RELEASE_BUNDLE_V2_DISTRIBUTION_DELETED_FEDERATED;

        @NonNull
        public static Set<String> getAllTypesCodes() {
            // Collects each constant's code into an unmodifiable set, giving three entries, such
            // as "release_bundle_v2_deleted".
            return stream(values())
                    .map(SubType::getCode)
                    .collect(toUnmodifiableSet());
        }

        @NonNull
        public String getCode() {
            // SubType does not override toString, so this lowercases the constant name.
            return toString().toLowerCase();
        }
    }
}
