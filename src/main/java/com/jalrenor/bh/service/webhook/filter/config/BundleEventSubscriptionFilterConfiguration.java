/*
 * Immutable filter settings for bundle webhook subscriptions: either every release bundle, or
 * chosen bundle names grouped by repository key.
 */
package com.jalrenor.bh.service.webhook.filter.config;

import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Value;

import org.jfrog.jfevent.service.filter.EventFilterConfiguration;

@Builder
@Value
public class BundleEventSubscriptionFilterConfiguration implements EventFilterConfiguration {
    boolean anyReleaseBundle;
    // Bundle names by repository key
    Map<String, Set<String>> selectedReleaseBundles;
}
