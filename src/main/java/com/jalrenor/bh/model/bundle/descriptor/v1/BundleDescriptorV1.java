package com.jalrenor.bh.model.bundle.descriptor.v1;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.jalrenor.bh.model.bundle.descriptor.BundleItemDescriptor;
import com.jalrenor.bh.model.bundle.descriptor.BundleSource;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * Bundle descriptor, schema v1.
 */
@Value
@Builder
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundleDescriptorV1 {
    String createdBy;
    String created;
    List<BundleItemDescriptor> artifacts;
    BundleSource source;
}
