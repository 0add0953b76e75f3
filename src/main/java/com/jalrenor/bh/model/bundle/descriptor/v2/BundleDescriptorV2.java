package com.jalrenor.bh.model.bundle.descriptor.v2;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * Bundle descriptor, schema v2 (an in-toto like statement).
 */
@Value
@Builder
@Jacksonized
public class BundleDescriptorV2 {
    @JsonProperty("_type")
    String type;
    List<BundleSubject> subject;
    String predicateType;
    BundlePredicate predicate;
    String timestamp;
    List<String> contexts;
}
