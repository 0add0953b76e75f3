/*
 * Maps package releasables to their AppTrust application with a single batched GraphQL lookup.
 * Entries without a version are dropped first. If none remain, or the request is not an AppTrust
 * request, an empty map comes back and the client is never called. Response fragments are matched
 * to releasables by list index, and a failed call counts as an empty response.
 */
package com.jalrenor.bh.service;

import com.jalrenor.bh.dao.record.ReleasableRecord;
import com.jalrenor.bh.graphql.BundleApplicationClient;
import com.jalrenor.bh.graphql.model.response.BundleApplicationBatchResponse;
import com.jalrenor.bh.graphql.model.response.application.BundleApplicationBatchData;
import com.jalrenor.bh.graphql.model.response.application.BundleApplicationEdge;
import com.jalrenor.bh.graphql.model.response.application.BundleApplicationEdges;
import com.jalrenor.bh.graphql.model.response.application.BundleApplicationNode;
import com.jalrenor.bh.util.ApplicationContextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;

@RequiredArgsConstructor
@Slf4j
public class BundleApplicationService {

    private final BundleApplicationClient applicationClient;

    /**
     * Get AppTrust applications mapped to relevant releaseables (package-type only).
     */
    @NonNull
    public Map<ReleasableRecord, BundleApplicationNode> mapApplications(@NonNull List<ReleasableRecord> releasables) {

        // Filtering out non-package releasables unaffected by graphql batch queries
        releasables = removeNonPackageReleasables(releasables);

        // The empty result is an immutable Map.of(), while a filled result is a HashMap, so
        // callers should not modify it.
        return !releasables.isEmpty() && ApplicationContextUtils.isAppTrustRequest() ? mapApplicationsByPackages(releasables) : Map.of();
    }

    /**
     * Get AppTrust applications mapped to releaseable.
     * Important: applications at the response and relevant list are aligned by indexes
     *
     * @param packages - list of package releasables
     */
    @NonNull
    private Map<ReleasableRecord, BundleApplicationNode> mapApplicationsByPackages(@NonNull List<ReleasableRecord> packages) {
        Map<ReleasableRecord, BundleApplicationNode> releasablesToApps = new HashMap<>();

        BundleApplicationBatchResponse response = getApplicationsByPackages(packages);
        Map<String, BundleApplicationEdges> fragments = Optional.ofNullable(response.getData())
                .map(BundleApplicationBatchData::getApplications)
                .orElse(Map.of());

        // Fragment i belongs to packages.get(i), so the third package is read from
        // getFragmentId(2); the list order must match the order the client queried.
        for (int i = 0; i < packages.size(); i++) {
            List<BundleApplicationEdge> edges = Optional.ofNullable(fragments.get(BundleApplicationClient.getFragmentId(i)))
                    .map(BundleApplicationEdges::getEdges)
                    .orElse(List.of());

            // A package that matches zero applications, or more than one, is left out of the map.
            if (edges.size() == 1) {
                BundleApplicationNode node = edges.getFirst().getNode();
                releasablesToApps.put(packages.get(i), node);
            }
        }

        return releasablesToApps;
    }

    @NonNull
    private List<ReleasableRecord> removeNonPackageReleasables(@NonNull List<ReleasableRecord> releasables) {
        // ObjectUtils.isNotEmpty drops a null or empty version, which marks a releasable that is
        // not a package.
        return releasables.stream()
                .filter(releasable -> ObjectUtils.isNotEmpty(releasable.getVersion()))
                .toList();
    }

    @NonNull
    private BundleApplicationBatchResponse getApplicationsByPackages(@NonNull List<ReleasableRecord> packages) {
        try {
            return applicationClient.getApplicationsByPackages(packages);
        } catch (RuntimeException e) {
            log.error("Failed to get applications by releasables", e);
            // With an empty fragment map, every index lookup misses, so the caller returns an
            // empty mapping instead of failing.
            return new BundleApplicationBatchResponse(new BundleApplicationBatchData(Map.of()));
        }
    }
}
