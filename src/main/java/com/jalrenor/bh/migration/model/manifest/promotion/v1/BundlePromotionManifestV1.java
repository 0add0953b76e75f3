/*
 * V1 promotion manifest deserialized via its SuperBuilder: the target environment, creator,
 * creation string, promoted artifacts and the repository keys included in or excluded from the
 * promotion.
 */
package com.jalrenor.bh.migration.model.manifest.promotion.v1;

import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Jacksonized
@SuperBuilder
public class BundlePromotionManifestV1 {

  @Getter private final String environment;

  @Getter private final String createdBy;

  /**
   * Kept as the raw string from the JSON; it is not parsed into a time here.
   */
  @Getter private final String created;

  @Getter private final List<BundlePromotionManifestItemV1> artifacts;

  @Getter private final Set<String> includedRepositoryKeys;

  @Getter private final Set<String> excludedRepositoryKeys;
}
