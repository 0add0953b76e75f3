/*
 * Include and exclude file patterns for one module's artifacts or dependencies, read via the
 * builder.
 */
package com.jalrenor.bh.model.build;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class BundleBuildManifestPatterns {
    List<String> include;
    List<String> exclude;
}
