package com.jalrenor.bh.acl.consumer.model.build;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Builder;
import lombok.Data;

/**
 * A build-info of the host used as a Release Bundle source: its files, its modules (which a build manifest may
 * narrow) and the ids of this source and of the builds aggregating it.
 */
@Data
@Builder
public class BundleSourceBuild {
    private final String name;
    private final String number;
    private final String repo;
    private final String timestamp;
    private final List<BundleSourceBuildFile> buildArtifacts;
    private final List<BundleSourceBuildFile> buildDependencies;
    private List<BundleSourceBuildModule> modules;
    private Integer sourceId;
    @Builder.Default
    private final Set<Integer> upstreamSourceIds = new HashSet<>();
}
