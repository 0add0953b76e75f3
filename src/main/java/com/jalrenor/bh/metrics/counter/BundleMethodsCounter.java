/*
 * Counts how bundle content was sourced, with one counter for each of five source types: AQL,
 * builds, artifacts, release bundles and packages. Either a creation request or a stored manifest
 * can feed the same counters, which are read back as a sorted snapshot or as Metric objects
 * labelled source_method.
 */
package com.jalrenor.bh.metrics.counter;

import com.codahale.metrics.Counter;
import com.jalrenor.bh.metrics.constant.BundleMetrics;
import com.jalrenor.bh.model.enums.type.BundleSourceType;
import com.jalrenor.bh.model.manifest.BundleManifest;
import com.jalrenor.bh.model.manifest.model.predicate.BundlePredicateSource;
import com.jalrenor.bh.resource.model.request.bundle.InnerSource;
import com.jalrenor.bh.resource.model.request.bundle.InternalCreateBundleRequest;

import java.util.List;
import java.util.Map;

import lombok.NonNull;

import org.jfrog.metrics.model.Metric;

/**
 * Counts the number of creation methods per source type
 */
public class BundleMethodsCounter extends BundleBaseCounter {

    private final Map<String, Counter> sourceMethods = Map.of(BundleSourceType.AQL.getType(), new Counter(),
            BundleSourceType.BUILDS.getType(), new Counter(),
            BundleSourceType.ARTIFACTS.getType(), new Counter(),
            BundleSourceType.RELEASE_BUNDLES.getType(), new Counter(),
            BundleSourceType.PACKAGES.getType(), new Counter()
    );

    @NonNull
    public Map<String, Long> getSourcesMethodsSnapshot() {
        return convertNamedCounters(sourceMethods);
    }

    @NonNull
    public List<Metric> getSourcesMethodsMetrics() {
        return convertMetrics(BundleMetrics.RBV2_CREATION_METHODS, "RB V2 creation methods",
                "source_method", sourceMethods);
    }

    /**
     * Each source in the request adds one, so a request with two build sources and one AQL source
     * adds 2 to builds and 1 to AQL; an empty source list changes nothing.
     */
    public void updateSourceMethods(@NonNull InternalCreateBundleRequest request) {
        for (InnerSource<?> source : request.getSources()) {
            sourceMethods.get(source.getSourceType().getType()).inc();
        }
    }

    /**
     * Reaches the sources through the manifest's statement and predicate. Each source's type
     * string must match one of the five keys, or get returns null and inc throws.
     */
    public void updateSourceMethods(@NonNull BundleManifest manifest) {
        for (BundlePredicateSource source : manifest.getStatement().getPredicate().getSources()) {
            sourceMethods.get(source.getSourceType().getType()).inc();
        }
    }
}
