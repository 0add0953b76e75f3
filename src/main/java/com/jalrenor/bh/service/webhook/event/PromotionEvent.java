/*
 * Webhook event for the start, failure and completion of a promotion. It carries a
 * PromotionPayload under the promotion namespace and uses the promotion-specific subscription
 * filter strategy. Instances come only from the three static factories, each fixing one subtype.
 */
package com.jalrenor.bh.service.webhook.event;

import static com.jalrenor.bh.service.webhook.event.PromotionEvent.SubType.RELEASE_BUNDLE_V2_PROMOTION_COMPLETED;
import static com.jalrenor.bh.service.webhook.event.PromotionEvent.SubType.RELEASE_BUNDLE_V2_PROMOTION_FAILED;
import static com.jalrenor.bh.service.webhook.event.PromotionEvent.SubType.RELEASE_BUNDLE_V2_PROMOTION_STARTED;
import static com.jalrenor.bh.service.webhook.namespace.BundleNotificationEventNamespace.RELEASE_BUNDLE_V2_PROMOTION;
import static java.util.Arrays.stream;
import static java.util.stream.Collectors.toUnmodifiableSet;

import com.jalrenor.bh.service.webhook.filter.strategy.PromotionEventSubscriptionFilterStrategy;
import com.jalrenor.bh.service.webhook.model.PromotionPayload;

import java.util.Set;

import lombok.Getter;
import lombok.NonNull;

import org.jfrog.jfevent.event.AbstractEvent;
import org.jfrog.jfevent.event.NotificationEventType;

public class PromotionEvent extends AbstractEvent<PromotionPayload> {
    @Getter
    private final PromotionPayload payload;

    /**
     * Private, so the factories are the only way to create an event and every instance has one of
     * the three subtypes; the two bundle event classes keep public constructors.
     */
    private PromotionEvent(@NonNull SubType subType, @NonNull PromotionPayload payload) {
        super(subType, RELEASE_BUNDLE_V2_PROMOTION, new PromotionEventSubscriptionFilterStrategy());
        // The project key is copied from the payload onto the event, as BundleEvent does.
        setProjectKey(payload.getProjectKey());
        this.payload = payload;
    }

    @NonNull
    public static PromotionEvent started(@NonNull PromotionPayload payload) {
        return new PromotionEvent(RELEASE_BUNDLE_V2_PROMOTION_STARTED, payload);
    }

    @NonNull
    public static PromotionEvent failed(@NonNull PromotionPayload payload) {
        return new PromotionEvent(RELEASE_BUNDLE_V2_PROMOTION_FAILED, payload);
    }

    @NonNull
    public static PromotionEvent completed(@NonNull PromotionPayload payload) {
        return new PromotionEvent(RELEASE_BUNDLE_V2_PROMOTION_COMPLETED, payload);
    }

    public enum SubType implements NotificationEventType {
        RELEASE_BUNDLE_V2_PROMOTION_STARTED,
        RELEASE_BUNDLE_V2_PROMOTION_COMPLETED,
        RELEASE_BUNDLE_V2_PROMOTION_FAILED;

        @NonNull
        public static Set<String> getAllTypesCodes() {
            // Builds a new unmodifiable set of the three codes on each call.
            return stream(values())
                    .map(SubType::getCode)
                    .collect(toUnmodifiableSet());
        }

        @NonNull
        public String getCode() {
            // Lower-cased constant name, e.g. RELEASE_BUNDLE_V2_PROMOTION_STARTED becomes
            // release_bundle_v2_promotion_started.
            return toString().toLowerCase();
        }
    }
}
