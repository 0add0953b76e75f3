/*
 * Immutable record of one artifact in a bundle. Lombok's SuperBuilder builds it, and @Jacksonized
 * makes Jackson deserialize it through that builder. It converts field for field to its response
 * model.
 */
package com.jalrenor.bh.model.bundle.descriptor;

import com.jalrenor.bh.acl.consumer.model.BundleItemProperty;
import com.jalrenor.bh.resource.model.response.bundle.descriptor.BundleItemDescriptorModel;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

/**
 * Equality and hash code cover all six fields, so two items with the same path, checksum,
 * repository, type, size and properties compare equal.
 */
@Getter
@EqualsAndHashCode
@SuperBuilder
@Jacksonized
public class BundleItemDescriptor {
    private final String path;
    private final String checksum;
    private final String sourceRepositoryKey;
    private final String packageType;
    private final Long size;
    private final List<BundleItemProperty> properties;

    @NonNull
    public BundleItemDescriptorModel toBundleItemDescriptorModel(){
        return BundleItemDescriptorModel.builder()
                .path(path)
                .checksum(checksum)
                .sourceRepositoryKey(sourceRepositoryKey)
                .packageType(packageType)
                .size(size)
                .properties(properties)
                .build();
    }
}
