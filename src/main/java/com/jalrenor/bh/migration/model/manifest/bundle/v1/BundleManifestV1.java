/*
 * Immutable top-level manifest, built by Jackson through the generated builder, holding creation
 * details and the artifact items. It has no naming strategy, so JSON keys must match the field
 * names.
 */
package com.jalrenor.bh.migration.model.manifest.bundle.v1;

import java.util.List;

import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Jacksonized
@SuperBuilder
public class BundleManifestV1 {

  @Getter private final String schemaVersion;

  @Getter private final String serviceId;

  @Getter private final String createdBy;

  @Getter private final String created;

  /**
   * Boxed, so it stays null when the key is absent.
   */
  @Getter private final Long createdMillis;

  @Getter private final List<BundleManifestItemV1> artifacts;

}
