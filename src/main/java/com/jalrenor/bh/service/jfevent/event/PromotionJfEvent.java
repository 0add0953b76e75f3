/*
 * Defines release bundle promotion events, which carry a promotion payload in the promotion
 * namespace and are filtered by a promotion-specific subscription strategy. Because the
 * constructor is private, instances come only from the four factories, one for each lifecycle
 * subtype. The nested enum supplies lowercase codes for those subtypes.
 */
package com.jalrenor.bh.service.jfevent.event;

import com.jalrenor.bh.service.jfevent.filter.strategy.PromotionJfEventSubscriptionFilterStrategy;
import com.jalrenor.bh.service.jfevent.model.PromotionPayload;
import com.jalrenor.bh.service.webhook.namespace.BundleNotificationEventNamespace;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NonNull;

import org.jfrog.jfevent.event.AbstractEvent;
import org.jfrog.jfevent.event.NotificationEventType;

public class PromotionJfEvent extends AbstractEvent<PromotionPayload> {

    @Getter
    private final PromotionPayload payload;

    /**
     * Private, so code outside the class has to use started, pending, failed or completed; every
     * call builds a fresh filter strategy instance.
     */
    private PromotionJfEvent(
            @NonNull PromotionJfEvent.SubType subType,
            @NonNull PromotionPayload payload
    ) {
        super(
                subType,
                BundleNotificationEventNamespace.RELEASE_BUNDLE_V2_PROMOTION,
                new PromotionJfEventSubscriptionFilterStrategy()
        );
        this.payload = payload;
    }

    @NonNull
    public static PromotionJfEvent started(@NonNull PromotionPayload payload) {
        return new PromotionJfEvent(SubType.RELEASE_BUNDLE_V2_PROMOTION_STARTED, payload);
    }

    @NonNull
    public static PromotionJfEvent pending(@NonNull PromotionPayload payload) {
        return new PromotionJfEvent(SubType.RELEASE_BUNDLE_V2_PROMOTION_PENDING, payload);
    }

    @NonNull
    public static PromotionJfEvent failed(@NonNull PromotionPayload payload) {
        return new PromotionJfEvent(SubType.RELEASE_BUNDLE_V2_PROMOTION_FAILED, payload);
    }

    @NonNull
    public static PromotionJfEvent completed(@NonNull PromotionPayload payload) {
        return new PromotionJfEvent(SubType.RELEASE_BUNDLE_V2_PROMOTION_COMPLETED, payload);
    }

    public enum SubType implements NotificationEventType {
        RELEASE_BUNDLE_V2_PROMOTION_STARTED,
        RELEASE_BUNDLE_V2_PROMOTION_PENDING,
        RELEASE_BUNDLE_V2_PROMOTION_COMPLETED,
        RELEASE_BUNDLE_V2_PROMOTION_FAILED;

        @NonNull
        public static Set<String> getAllTypesCodes() {
            // Returns a set of all four codes that cannot be modified, such as
            // release_bundle_v2_promotion_pending.
            return Arrays.stream(values()).map(SubType::getCode).collect(Collectors.toUnmodifiableSet());
        }

        @NonNull
        public String getCode() {
            // The constant name in lowercase, so RELEASE_BUNDLE_V2_PROMOTION_FAILED yields
            // release_bundle_v2_promotion_failed.
            return toString().toLowerCase();
        }
    }
}
