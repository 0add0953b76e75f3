/*
 * Immutable JSON view of one file from a source build: name, path, package type, checksum, source
 * repository, size and its properties.
 */
package com.jalrenor.bh.resource.model.response.util.element;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.jalrenor.bh.acl.consumer.model.BundleItemProperty;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundleSourceBuildFileView {
    String name;
    String path;
    String packageType;
    String checksum;
    String sourceRepositoryKey;
    long size;
    List<BundleItemProperty> properties;
}
