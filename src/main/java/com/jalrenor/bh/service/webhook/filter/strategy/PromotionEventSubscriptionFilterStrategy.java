/*
 * Decides whether a promotion event matches a subscription by checking the event's environment
 * against the subscription's selected environments, used as include patterns with no excludes.
 */
package com.jalrenor.bh.service.webhook.filter.strategy;

import com.jalrenor.bh.service.webhook.filter.config.PromotionEventSubscriptionFilterConfiguration;
import com.jalrenor.bh.service.webhook.model.PromotionPayload;

import jakarta.annotation.Nullable;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.NonNull;

import org.apache.commons.collections4.CollectionUtils;
import org.jfrog.jfevent.service.filter.AbstractSubscriptionFilterStrategy;

/**
 * Subscription filter strategy for Promotion notifications.
 */
public class PromotionEventSubscriptionFilterStrategy extends AbstractSubscriptionFilterStrategy<PromotionPayload> {

    @Override
    public boolean matches(@Nullable Map<String, Object> filterConfig, @NonNull PromotionPayload payload) {
        // Missing filter settings mean no promotion event matches.
        if (Objects.isNull(filterConfig)) {
            return false;
        }
        PromotionEventSubscriptionFilterConfiguration config =
                OBJECT_MAPPER.convertValue(filterConfig, PromotionEventSubscriptionFilterConfiguration.class);
        // Null or empty selection returns false before any matching, so no environments selected
        // means no events, not all events.
        Set<String> environments = config.getSelectedEnvironments();
        // Does the subscription match the current event environment
        return CollectionUtils.isNotEmpty(environments) &&
                matchesIncludesExcludePatterns(payload.getEnvironment(), environments, Set.of());
    }
}
