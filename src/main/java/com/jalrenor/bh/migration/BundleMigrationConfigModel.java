package com.jalrenor.bh.migration;

import jakarta.annotation.Nullable;

import java.util.EnumMap;

import lombok.Data;

import org.jfrog.access.client.platformconfig.ConfigurationModel;

/**
 * Represent the configuration model of migration. See {@link BundleMigrationStatus} for details.
 */
@Data
public class BundleMigrationConfigModel implements ConfigurationModel {
  
  /**
   * Stays null until a status is first stored.
   */
  @Nullable
  private BundleMigrationStatus status;
  /**
   * EnumMap keeps keys in enum order. The field is final, so callers change the map in place
   * rather than replacing it.
   */
  private final EnumMap<BundleMigrationKey, Boolean> migrations = new EnumMap<>(BundleMigrationKey.class);
}
