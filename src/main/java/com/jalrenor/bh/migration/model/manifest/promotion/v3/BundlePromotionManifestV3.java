/*
 * V3 promotion manifest statement read by Jackson through the builder.
 */
package com.jalrenor.bh.migration.model.manifest.promotion.v3;

import java.util.List;
import java.util.Set;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class BundlePromotionManifestV3 {
    String type;
    /**
     * A Set, so subjects equal by value (Lombok equals over URI, digest and annotations) collapse
     * into one when read.
     */
    Set<BundlePromotionManifestSubjectV3> subject;
    String predicateType;
    BundlePromotionManifestPredicateV3 predicate;
    String timestamp;
    List<String> contexts;
}
