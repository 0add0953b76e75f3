/*
 * Digest of a V2 manifest subject, holding only its SHA-256 checksum.
 */
package com.jalrenor.bh.migration.model.manifest.bundle.v2;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class BundleManifestSubjectDigestV2 {
    String sha256;
}
