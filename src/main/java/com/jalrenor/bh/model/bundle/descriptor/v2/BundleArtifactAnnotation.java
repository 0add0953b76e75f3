package com.jalrenor.bh.model.bundle.descriptor.v2;

import com.jalrenor.bh.acl.consumer.model.BundleItemProperty;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class BundleArtifactAnnotation {
    Long size;
    String packageType;
    String sourceRepositoryKey;
    List<BundleItemProperty> properties;
}
