/*
 * Tallies the package types in a bundle's artifacts in two ways: how many artifacts have each
 * type, and how many bundles contain at least one artifact of that type. A type gets its counter
 * the first time it is seen, so the metrics list only types already seen.
 */
package com.jalrenor.bh.metrics.counter;

import com.codahale.metrics.Counter;
import com.jalrenor.bh.metrics.constant.BundleMetrics;
import com.jalrenor.bh.model.bundle.BundleArtifact;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.NonNull;

import org.jfrog.metrics.model.Metric;

/**
 * Counts the number of artifacts and release bundles according to their package type
 */
public class BundlePackagesCounter extends BundleBaseCounter {

    /**
     * ConcurrentHashMap lets computeIfAbsent create each counter atomically when calls run at the
     * same time. It rejects null keys, so an artifact with no package type makes the update throw.
     */
    private final Map<String, Counter> packagesBundles = new ConcurrentHashMap<>();
    private final Map<String, Counter> packagesArtifacts = new ConcurrentHashMap<>();

    @NonNull
    public List<Metric> getPackagesBundlesMetrics() {
        return convertMetrics(BundleMetrics.RBV2_RELEASE_BUNDLES_CONTAINS_TYPE,
                "RB V2 release bundles contains type", "package_type", packagesBundles);
    }

    @NonNull
    public List<Metric> getPackagesArtifactsMetrics() {
        return convertMetrics(BundleMetrics.RBV2_ARTIFACTS_TYPE,
                "RB V2 artifacts type", "package_type", packagesArtifacts);
    }

    public void updatePackageTypes(@NonNull List<BundleArtifact> artifacts) {
        // Serves as a set of distinct types. For artifacts of types docker, docker and npm, the
        // artifact counts rise by 2 and 1, while each bundle count rises by 1.
        Map<String, Boolean> packageTypes = new HashMap<>();
        for (BundleArtifact artifact : artifacts) {
            String packageType = artifact.getPackageType();
            packagesArtifacts.computeIfAbsent(packageType, key -> new Counter()).inc();
            packageTypes.put(packageType, true);
        }
        for (String packageType : packageTypes.keySet()) {
            packagesBundles.computeIfAbsent(packageType, key -> new Counter()).inc();
        }
    }
}
