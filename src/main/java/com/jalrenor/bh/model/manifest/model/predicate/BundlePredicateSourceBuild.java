/*
 * Predicate entry for one build source, identified by its build name, number, start time and
 * repository, plus a digest.
 */
package com.jalrenor.bh.model.manifest.model.predicate;

import com.jalrenor.bh.acl.consumer.model.build.BundleSourceBuild;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class BundlePredicateSourceBuild {
    String buildName;
    String buildNumber;
    String buildStarted;
    String buildRepository;

    /**
     * Supplied by the caller rather than read from the build.
     */
    String sha256;

    /**
     * Maps the build's name, number, timestamp and repo onto the buildName, buildNumber,
     * buildStarted and buildRepository fields, then sets the given digest. A null build or digest
     * throws NullPointerException.
     */
    @NonNull
    public static BundlePredicateSourceBuild of(@NonNull BundleSourceBuild build, @NonNull String sha256) {
        return BundlePredicateSourceBuild.builder()
                .buildName(build.getName())
                .buildNumber(build.getNumber())
                .buildStarted(build.getTimestamp())
                .buildRepository(build.getRepo())
                .sha256(sha256)
                .build();
    }
}
