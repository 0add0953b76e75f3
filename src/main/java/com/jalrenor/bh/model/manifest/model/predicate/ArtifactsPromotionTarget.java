package com.jalrenor.bh.model.manifest.model.predicate;

import com.jalrenor.bh.model.bundle.BundleArtifact;

import java.util.Map;
import java.util.Set;

import lombok.Builder;

/**
 * The bundle artifacts of a promotion, each with the target repository paths it is promoted (or overwritten) to.
 */
@Builder
public record ArtifactsPromotionTarget(
        Map<BundleArtifact, Set<String>> bundleArtifactsToPromote,
        Map<BundleArtifact, Set<String>> bundleArtifactsToOverwrite
) {}
