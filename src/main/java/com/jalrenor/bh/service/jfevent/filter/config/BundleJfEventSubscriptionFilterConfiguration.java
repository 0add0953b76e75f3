/*
 * Holds immutable, builder-created filter settings for bundle event subscriptions: a flag for
 * matching any release bundle and a map from string keys to sets of selected release bundle
 * values.
 */
package com.jalrenor.bh.service.jfevent.filter.config;

import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Value;

import org.jfrog.jfevent.service.filter.EventFilterConfiguration;

@Builder
@Value
public class BundleJfEventSubscriptionFilterConfiguration implements EventFilterConfiguration {
    /**
     * These string constants equal the names of the two fields below.
     */
    public static final String ANY_RELEASE_BUNDLE = "anyReleaseBundle";
    public static final String SELECTED_RELEASE_BUNDLES = "selectedReleaseBundles";
    boolean anyReleaseBundle;
    Map<String, Set<String>> selectedReleaseBundles;
}
