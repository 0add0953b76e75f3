/*
 * Decides whether a Promotion notification's target environment is one that the subscription
 * selected. The filter map is converted into a typed configuration by the inherited object mapper.
 * The selected environment names are then used directly as include patterns against the payload's
 * environment, with no exclusions.
 */
package com.jalrenor.bh.service.jfevent.filter.strategy;

import com.jalrenor.bh.service.jfevent.filter.config.PromotionJfEventSubscriptionFilterConfiguration;
import com.jalrenor.bh.service.jfevent.model.PromotionPayload;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import jakarta.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.collections.CollectionUtils;
import org.jfrog.jfevent.service.filter.AbstractSubscriptionFilterStrategy;

/**
 * Subscription filter strategy for Promotion notifications.
 */
public class PromotionJfEventSubscriptionFilterStrategy extends AbstractSubscriptionFilterStrategy<PromotionPayload> {

    @Override
    public boolean matches(@Nullable Map<String, Object> filterConfig, @NonNull PromotionPayload payload) {
        // A missing filter map counts as no match rather than a match-all.
        if (Objects.isNull(filterConfig)) {
            return false;
        }
        PromotionJfEventSubscriptionFilterConfiguration config = mapFilterConfiguration(filterConfig);
        // A null or empty selection short-circuits to false before any pattern check, so it
        // matches no environment.
        Set<String> environments = config.getSelectedEnvironments();
        // Does the subscription match the current event environment
        return CollectionUtils.isNotEmpty(environments) &&
                matchesIncludesExcludePatterns(payload.getEnvironment(), environments, Set.of());
    }

    @NonNull
    private PromotionJfEventSubscriptionFilterConfiguration mapFilterConfiguration(@NonNull Map<String, Object> filterConfig) {
        return OBJECT_MAPPER.convertValue(filterConfig, PromotionJfEventSubscriptionFilterConfiguration.class);
    }
}
