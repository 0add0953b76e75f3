package com.jalrenor.bh.util.feature;

import com.github.zafarkhaja.semver.Version;

import jakarta.annotation.Nullable;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

@UtilityClass
public class BundleFeatureSupportUtils {

    /**
     * @return whether the given Xray version (blank when Xray is not available) supports the feature.
     */
    public static boolean isSupportedByXray(@NonNull BundleFeature feature, @Nullable String xrayVersion) {
        // Null, blank or unparsable versions count as unsupported. A version equal to the minimum
        // counts as supported, e.g. 3.82.0 for BUNDLE_XRAY_INDEXING.
        return xrayVersion != null && Version.tryParse(xrayVersion.trim(), false)
                .map(version -> version.isHigherThanOrEquivalentTo(Version.parse(feature.getMinXrayVersion())))
                .orElse(false);
    }
}
