package com.jalrenor.bh.model.promotion.v2;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class BundlePromotionArtifactDigest {
    String sha256;
}
