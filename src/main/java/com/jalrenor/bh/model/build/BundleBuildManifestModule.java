/*
 * One module of a build manifest: its ID, type, and the include and exclude patterns for its
 * artifacts and for its dependencies.
 */
package com.jalrenor.bh.model.build;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class BundleBuildManifestModule {
    String id;
    String type;
    BundleBuildManifestPatterns artifacts;
    BundleBuildManifestPatterns dependencies;
}
