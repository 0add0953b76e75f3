/*
 * Immutable description of one bundle item, serialized with snake_case names such as
 * source_repository_key. Lombok equality covers all six fields, so two items are equal only when
 * path, checksum, repository key, type, size and the ordered property list all match.
 */
package com.jalrenor.bh.model.bundle;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.jalrenor.bh.acl.consumer.model.BundleItemProperty;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Jacksonized
@SuperBuilder
@Getter
@EqualsAndHashCode
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundleItemDescriptor {
    private final String path;
    private final String checksum;
    private final String sourceRepositoryKey;
    private final String packageType;
    private final Long size;
    private final List<BundleItemProperty> properties;
}
