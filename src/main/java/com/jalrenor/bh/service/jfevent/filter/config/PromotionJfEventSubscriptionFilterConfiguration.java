/*
 * Holds immutable, builder-created filter settings for promotion event subscriptions, made up of
 * the set of selected environments.
 */
package com.jalrenor.bh.service.jfevent.filter.config;

import java.util.Set;

import lombok.Builder;
import lombok.Value;

import org.jfrog.jfevent.service.filter.EventFilterConfiguration;

@Builder
@Value
public class PromotionJfEventSubscriptionFilterConfiguration implements EventFilterConfiguration {
    /**
     * Equals the name of the field below.
     */
    public static final String SELECTED_ENVIRONMENTS = "selectedEnvironments";
    Set<String> selectedEnvironments;
}
