/*
 * Decides whether a bundle event matches a subscription's filter. It converts the raw filter map
 * to the bundle filter settings, turns them into include patterns of the form repoKey/bundleName,
 * then checks the event's own repoKey/bundleName against them through the inherited pattern
 * matcher with no excludes.
 */
package com.jalrenor.bh.service.webhook.filter.strategy;

import com.jalrenor.bh.service.webhook.filter.config.BundleEventSubscriptionFilterConfiguration;
import com.jalrenor.bh.service.webhook.model.BundlePayload;

import jakarta.annotation.Nullable;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.NonNull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.jfrog.jfevent.service.filter.AbstractSubscriptionFilterStrategy;

/**
 * Subscription filter strategy for Bundle notifications.
 */
public class BundleEventSubscriptionFilterStrategy extends AbstractSubscriptionFilterStrategy<BundlePayload> {

    @Override
    public boolean matches(@Nullable Map<String, Object> filterConfig, @NonNull BundlePayload payload) {
        // A subscription without filter settings matches no bundle event.
        if (Objects.isNull(filterConfig)) {
            return false;
        }
        BundleEventSubscriptionFilterConfiguration config =
                OBJECT_MAPPER.convertValue(filterConfig, BundleEventSubscriptionFilterConfiguration.class);
        Set<String> includePatterns = new HashSet<>();
        // anyReleaseBundle wins; selectedReleaseBundles is then ignored even if filled.
        if (config.isAnyReleaseBundle()) {
            // Include all bundles in all repositories
            includePatterns.add("**");
        } else if (MapUtils.isNotEmpty(config.getSelectedReleaseBundles())) {
            // Each repository key is paired with each of its names, e.g. {"rb": {"a", "b"}} yields
            // "rb/a" and "rb/b".
            config.getSelectedReleaseBundles().forEach((repoKey, bundleNames) ->
                    bundleNames.forEach(bundleName -> includePatterns.add(repoKey + "/" + bundleName)));
        }
        // Built in the same repoKey/bundleName form as the patterns, so repository "rb" and bundle
        // "a" give "rb/a", which the pattern "rb/a" matches.
        String bundlePath = payload.getRepositoryKey() + "/" + payload.getReleaseBundleName();
        // With anyReleaseBundle false and no selected bundles the pattern set is empty and the
        // result is false, so an empty selection never matches everything.
        return CollectionUtils.isNotEmpty(includePatterns) &&
                matchesIncludesExcludePatterns(bundlePath, includePatterns, Set.of());
    }
}
