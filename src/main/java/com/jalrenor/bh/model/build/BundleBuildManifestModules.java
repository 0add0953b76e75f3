package com.jalrenor.bh.model.build;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * A build manifest: the modules of a build-info (and the file patterns of each) to take into a bundle.
 */
@Value
@Builder
@Jacksonized
public class BundleBuildManifestModules {
    /**
     * One entry for each build-info module to take into the bundle.
     */
    List<BundleBuildManifestModule> modules;
}
