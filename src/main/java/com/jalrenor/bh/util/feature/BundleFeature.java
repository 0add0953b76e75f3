package com.jalrenor.bh.util.feature;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Features that rely on another service, with the lowest version of that service that supports them.
 */
@Getter
@RequiredArgsConstructor
public enum BundleFeature {
    BUNDLE_XRAY_INDEXING("3.82.0"),
    APPLICATION_VERSION_XRAY_INDEXING("3.120.0");

    /**
     * Must be a full semantic version: Version.parse throws on it during every support check.
     */
    private final String minXrayVersion;
}
