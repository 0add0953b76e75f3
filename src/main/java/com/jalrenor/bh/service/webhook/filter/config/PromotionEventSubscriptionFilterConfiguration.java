/*
 * Immutable filter settings for promotion webhook subscriptions: the environment names to match.
 */
package com.jalrenor.bh.service.webhook.filter.config;

import java.util.Set;

import lombok.Builder;
import lombok.Value;

import org.jfrog.jfevent.service.filter.EventFilterConfiguration;

@Builder
@Value
public class PromotionEventSubscriptionFilterConfiguration implements EventFilterConfiguration {
    Set<String> selectedEnvironments;
}
