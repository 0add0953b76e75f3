/*
 * SHA-256 digest of a V3 promotion manifest subject, built by Jackson through the builder.
 */
package com.jalrenor.bh.migration.model.manifest.promotion.v3;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class BundlePromotionManifestDigestV3 {
    String sha256;
}
