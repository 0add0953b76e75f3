/*
 * Immutable value that Jackson builds through the generated builder, mapping snake_case JSON keys
 * such as release_bundle_checksum onto the camelCase fields.
 */
package com.jalrenor.bh.migration.model.manifest;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Map;

import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Jacksonized
@SuperBuilder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundleExtension {

  /**
   * Untyped map, so any JSON object is accepted here.
   */
  @Getter private final Map<?, ?> payload;

  @Getter private final String releaseBundleChecksum;
}
