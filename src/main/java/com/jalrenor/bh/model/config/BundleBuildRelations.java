package com.jalrenor.bh.model.config;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * The bundle names recently created from each build, by "build-repository:build-name".
 */
@Value
@Builder
@Jacksonized
public class BundleBuildRelations {
    /**
     * Keyed by "build-repository:build-name". Each value lists the bundle names.
     */
    Map<String, List<String>> relations;
}
