/*
 * Holds the migration state kept as platform configuration: an overall status that stays null
 * until it is set, and a map of flags per migration key. The map has no setter, so callers change
 * it through the getter.
 */
package com.jalrenor.bh.migration.model;

import com.jalrenor.bh.migration.BundleMigrationKey;

import jakarta.annotation.Nullable;

import java.util.EnumMap;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.jfrog.access.client.platformconfig.ConfigurationModel;

@ToString
@EqualsAndHashCode
public class BundleMigrationConfigModel implements ConfigurationModel {
    @Nullable
    @Getter
    @Setter
    private BundleMigrationStatus status;
    @Getter
    private final EnumMap<BundleMigrationKey, Boolean> migrations = new EnumMap<>(BundleMigrationKey.class);
}
