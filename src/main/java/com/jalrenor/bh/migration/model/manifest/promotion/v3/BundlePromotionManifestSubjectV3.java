/*
 * One promoted artifact of a V3 promotion manifest: its URI, SHA-256 digest and package-type
 * annotation, read via the builder.
 */
package com.jalrenor.bh.migration.model.manifest.promotion.v3;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class BundlePromotionManifestSubjectV3 {
    String uri;
    BundlePromotionManifestDigestV3 digest;
    BundlePromotionManifestAnnotationV3 annotations;
}
