/*
 * Immutable record of one artifact, built by Jackson through the generated builder. Equals and
 * hashCode compare all six fields, so two items match only when every field matches.
 */
package com.jalrenor.bh.migration.model.manifest.bundle.v1;

import com.jalrenor.bh.acl.consumer.model.BundleItemProperty;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@EqualsAndHashCode
@Jacksonized
@SuperBuilder
public class BundleManifestItemV1 {

  @Getter private final String path;

  @Getter private final String checksum;

  @Getter private final String sourceRepositoryKey;

  @Getter private final String packageType;

  /**
   * Boxed Long, so a missing size stays null instead of becoming zero.
   */
  @Getter private final Long size;

  @Getter private final List<BundleItemProperty> properties;
}
