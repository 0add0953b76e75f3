package com.jalrenor.bh.resource.model.request.distribution;

import java.util.Map;

import lombok.NonNull;

/**
 * Represents a targets mapping, which contains the signature of the Release Bundle (manifest), and the target to path mapping.
 */
public record BundlePathMappingSignature(@NonNull String releaseBundleSignature, @NonNull Map<String, @NonNull Map<String, String>> targetsMapping) {
}
