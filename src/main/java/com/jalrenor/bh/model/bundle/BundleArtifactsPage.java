package com.jalrenor.bh.model.bundle;

import java.util.List;

/**
 * A page of bundle artifacts with the total count of artifacts.
 */
public record BundleArtifactsPage(int totalCount, List<BundleArtifact> artifacts) {
}
