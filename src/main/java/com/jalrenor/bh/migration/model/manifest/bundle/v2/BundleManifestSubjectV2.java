/*
 * One artifact of a V2 bundle manifest: its URI, SHA-256 digest and annotations, deserialized
 * through the builder.
 */
package com.jalrenor.bh.migration.model.manifest.bundle.v2;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class BundleManifestSubjectV2 {
    String uri;
    BundleManifestSubjectDigestV2 digest;
    BundleManifestSubjectAnnotationV2 annotations;
}
