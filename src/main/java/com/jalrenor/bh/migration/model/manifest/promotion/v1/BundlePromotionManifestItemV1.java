/*
 * One artifact of a V1 promotion manifest; SuperBuilder with Jacksonized lets Jackson build it,
 * and its fields only have getters.
 */
package com.jalrenor.bh.migration.model.manifest.promotion.v1;

import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Jacksonized
@SuperBuilder
public class BundlePromotionManifestItemV1 {

  @Getter private final String path;

  @Getter private final String checksum;

  @Getter private final String packageType;
}
