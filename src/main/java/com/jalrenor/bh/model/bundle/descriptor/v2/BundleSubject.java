package com.jalrenor.bh.model.bundle.descriptor.v2;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class BundleSubject {
    String uri;
    BundleArtifactDigest digest;
    BundleArtifactAnnotation annotations;
}
