package com.jalrenor.bh.model.bundle.descriptor.v2;

import com.jalrenor.bh.model.bundle.descriptor.BundleSource;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class BundlePredicate {
    String serviceId;
    String createdBy;
    BundleSource source;
}
