/*
 * Runs each migration version in enum declaration order, looking up the registered migration
 * instance by its runtime class, and records overall progress as RUNNING, then COMPLETED or
 * FAILED. A version whose key is already marked migrated is skipped, so a rerun after a failure
 * resumes at the first unfinished version.
 */
package com.jalrenor.bh.migration;

import static java.util.stream.Collectors.toMap;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

/**
 * Perform all registered Release Lifecycle migration on the startup application.
 */
@Slf4j
public class BundleMigrationHandler {
  
  @Getter
  private final Map<Class<?>, BundleMigration<?>> migrations;
  private final BundleMigrationConfig migrationConfig;
  
  public BundleMigrationHandler(@NonNull final BundleMigrationConfig migrationConfig,
      @NonNull final List<BundleMigration<?>> bundleMigrations) {
    this.migrationConfig = migrationConfig;
    // Keyed by concrete class, which must equal version.getMigrationClass() for lookup; two
    // instances of the same class make toMap throw IllegalStateException.
    this.migrations = bundleMigrations.stream()
        .collect(toMap(Object::getClass, value -> value));
  }
  
  /**
   * Performs the registered migration in a sequential order imposed by the {@link BundleMigrationVersion} process.
   */
  public void runMigrations() {
    migrationConfig.updateStatus(BundleMigrationStatus.RUNNING);
    for (BundleMigrationVersion version : BundleMigrationVersion.values()) {
      // The first failure ends the loop, so later versions are not attempted; a status update that
      // throws is outside runMigration's catch and propagates.
      if (!runMigration(version)) {
        migrationConfig.updateStatus(BundleMigrationStatus.FAILED);
        return;
      }
    }
    migrationConfig.updateStatus(BundleMigrationStatus.COMPLETED);
  }
  
  /**
   * Converts a runtime failure into false after logging it, so the caller can set FAILED instead
   * of aborting.
   */
  private boolean runMigration(@NonNull final BundleMigrationVersion version) {
    try {
      runPendingMigration(version);
      return true;
      
    } catch (RuntimeException e) {
      log.error("Failed to complete RLM migration process, " +
          "class: {}, key: {}; " +
          "skipping any further migrations and disabling Release Lifecycle features. " +
          "Please fix migration blockers and restart Artifactory", 
          version.getMigrationClass().getName(), version.getMigrationKey(), e);
      return false;
    }
  }
  
  private void runPendingMigration(@NonNull final BundleMigrationVersion version) {
    final BundleMigrationKey key = version.getMigrationKey();
    final String description = version.getDescription();
    final boolean blocking = version.isBlocking();
    
    if (!migrationConfig.isMigrated(key)) {
      log.info("Starting to {}; blocking: {}", description, blocking);
      final BundleMigration<?> migration = migrations.get(version.getMigrationClass());
      migration.migrate(key);
      log.info("Finished to {}; blocking: {}", description, blocking);
    } else {
      log.debug("Skip {}", description);
    }
  }
}
