/*
 * Decides whether a Bundle notification fits a subscription's filter settings. The raw filter map
 * is first converted into a typed configuration by the inherited object mapper. That configuration
 * is then turned into a set of "repository/bundle" include patterns. The payload's repository key
 * and bundle name are joined the same way and checked against those patterns by the inherited
 * matcher, with no exclusions. A null map, or a configuration that yields no patterns, never
 * matches.
 */
package com.jalrenor.bh.service.jfevent.filter.strategy;

import com.jalrenor.bh.service.jfevent.filter.config.BundleJfEventSubscriptionFilterConfiguration;
import com.jalrenor.bh.service.jfevent.model.BundlePayload;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import jakarta.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.jfrog.jfevent.service.filter.AbstractSubscriptionFilterStrategy;

/**
 * Subscription filter strategy for Bundle notifications.
 */
public class BundleJfEventSubscriptionFilterStrategy extends AbstractSubscriptionFilterStrategy<BundlePayload> {

    @Override
    public boolean matches(@Nullable Map<String, Object> filterConfig, @NonNull BundlePayload payload) {
        // A missing filter map counts as no match rather than a match-all.
        if (Objects.isNull(filterConfig)) {
            return false;
        }
        BundleJfEventSubscriptionFilterConfiguration config = mapFilterConfiguration(filterConfig);
        // A set is used so that a bundle named twice for the same repository gives only one
        // pattern.
        Set<String> includePatterns = new HashSet<>();
        // Build include patterns from config
        if (config.isAnyReleaseBundle()) {
            // Include all bundles in all repositories
            includePatterns.add("**");
        } else if (MapUtils.isNotEmpty(config.getSelectedReleaseBundles())) {
            // Include only selected bundles
            includeSelectedBundleNames(config, includePatterns);
        }
        // The key is joined with the same "/" as the selected patterns; for example, repository
        // "rb" and bundle "app" give "rb/app", which equals the pattern built from the selection
        // {"rb": ["app"]}.
        String bundlePath = payload.getRepositoryKey() + "/" + payload.getReleaseBundleName();
        // Current event matches if has includes and not excluded
        return CollectionUtils.isNotEmpty(includePatterns) &&
                matchesIncludesExcludePatterns(bundlePath, includePatterns, Set.of());
    }

    @NonNull
    private BundleJfEventSubscriptionFilterConfiguration mapFilterConfiguration(@NonNull Map<String, Object> filterConfig) {
        return OBJECT_MAPPER.convertValue(filterConfig, BundleJfEventSubscriptionFilterConfiguration.class);
    }

    /**
     * Each map entry adds one pattern per listed bundle, prefixed with its repository key, so a
     * repository with an empty list adds nothing.
     */
    private void includeSelectedBundleNames(@NonNull BundleJfEventSubscriptionFilterConfiguration config, @NonNull Set<String> includePatterns) {
        config.getSelectedReleaseBundles().forEach((repoKey, bundles) ->
                bundles.stream()
                        .map(bundleName -> repoKey + "/" + bundleName)
                        .forEach(includePatterns::add)
        );
    }
}
