package com.jalrenor.bh.model.manifest.model.predicate;

import com.jalrenor.bh.model.enums.type.BundleSourceType;

import java.util.List;
import java.util.Set;

import lombok.Builder;
import lombok.Data;
import lombok.extern.jackson.Jacksonized;

/**
 * One source of a bundle: its id, type, and the input of that type (AQL, artifacts, builds, bundles or packages).
 */
@Data
@Builder
@Jacksonized
public class BundlePredicateSource {
    /**
     * A primitive int, so an absent id reads as 0.
     */
    private int sourceId;
    private BundleSourceType sourceType;
    /**
     * Defaults to an empty immutable set when it is not given to the builder or is absent from the
     * JSON.
     */
    @Builder.Default
    private Set<Integer> upstreamSourceIds = Set.of();
    private String aql;
    private List<BundlePredicateSourceArtifact> artifacts;
    private List<BundlePredicateSourceBuild> builds;
    private List<BundlePredicateSourceBundle> releaseBundles;
    private List<BundlePredicateSourcePackage> packageVersions;
}
