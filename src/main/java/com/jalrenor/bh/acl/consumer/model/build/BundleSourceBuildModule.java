package com.jalrenor.bh.acl.consumer.model.build;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * A module of a build-info with its artifacts and dependencies.
 */
@Data
@Builder
public class BundleSourceBuildModule {
    private final String id;
    private final String type;
    private List<BundleSourceBuildFile> artifacts;
    private List<BundleSourceBuildFile> dependencies;
    private Integer artifactsTotal;
    private Integer dependenciesTotal;
}
