package com.jalrenor.bh.model.bundle.descriptor.v2;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class BundleArtifactDigest {
    String sha256;
}
