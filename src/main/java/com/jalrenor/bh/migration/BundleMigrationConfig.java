package com.jalrenor.bh.migration;

import static com.jalrenor.bh.acl.error.factory.BundleExceptionFactory.buildInternalServerException;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.service.BundleAccessService;

import dev.failsafe.Failsafe;
import dev.failsafe.RetryPolicy;

import jakarta.annotation.Nullable;

import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.BooleanUtils;

/**
 * Represent the migration configuration and status of the application. See {@link BundleMigrationConfigModel} for
 * details.
 */
@Slf4j
@RequiredArgsConstructor
public class BundleMigrationConfig {
  
  public static final String BUNDLE_HANDLER_MIGRATION_KEY = "bundle-handler-migration-key";
  
  private final BundleAccessService bundleAccessService;
  private final RetryPolicy<Boolean> retryPolicy;
  
  /**
   * Checks if all the registered RLM migrations have not been completed.
   *
   * @throws BundleException if failed to retrieve the migration status for any reason
   */
  public boolean hasIncompleteMigrations() throws BundleException {
    var migrationConfig = getMigrationConfig();
    return !allMigrationsCompleted(migrationConfig);
  }
  
  /**
   * Checks if any of the blocking migrations have been not completed.
   *
   * @throws BundleException if failed to get the migration status for any reason
   */
  public boolean hasIncompleteBlockingMigrations() throws BundleException {
    var migrationConfig = getMigrationConfig();
    return getIncompleteMigrations(migrationConfig).stream().anyMatch(BundleMigrationVersion::isBlocking);
  }
  
  /**
   * Returns true if the specified migration {@link BundleMigrationKey} was previously migrated.
   *
   * @throws BundleException if failed to retrieve the migration status for any reason
   */
  public boolean isMigrated(@NonNull final BundleMigrationKey migrationKey) throws BundleException {
    var migrationConfig = getMigrationConfig();
    // A key missing from the map reads as not migrated.
    return migrationConfig.getMigrations().getOrDefault(migrationKey, false);
  }
  
  /**
   * Marks the specified migration {@link BundleMigrationKey} as migrated.
   *
   * @throws BundleException if failed to retrieve or set migration status for any reason
   */
  public void markMigrated(@NonNull final BundleMigrationKey migrationKey) throws BundleException {
    // Loads the current model first so the other keys and the status are kept when the whole model
    // is written back.
    var migrationConfig = getMigrationConfig();
    migrationConfig.getMigrations().put(migrationKey, true);
    updateMigrationConfig(migrationConfig);
  }
  
  /**
   * Updates the specified migration {@link BundleMigrationStatus}.
   *
   * @throws BundleException if failed to retrieve or set migration status for any reason
   */
  public void updateStatus(@NonNull final BundleMigrationStatus status) throws BundleException {
    var migrationConfig = getMigrationConfig();
    migrationConfig.setStatus(status);
    updateMigrationConfig(migrationConfig);
    log.info("Updated Release Lifecycle migration status to {}", status);
  }
  
  /**
   * Get the current migration status.
   *
   * @throws BundleException if failed to retrieve the migration status
   */
  @Nullable
  public BundleMigrationStatus getMigrationStatus() throws BundleException {
    var migrationConfig = getMigrationConfig();
    return migrationConfig.getStatus();
  }
  
  // HELPER METHODS
  
  @NonNull
  private BundleMigrationConfigModel getMigrationConfig() throws BundleException {
    try {
      return loadMigrationConfig();
    } catch (RuntimeException ex) {
      // Client runtime failures surface as BundleException.
      throw buildInternalServerException(ex, "Failed to get Release Lifecycle migration config");
    }
  }
  
  @NonNull
  private BundleMigrationConfigModel loadMigrationConfig() {
    return bundleAccessService.getPlatformConfigClient()
        .getConfig(BUNDLE_HANDLER_MIGRATION_KEY, BundleMigrationConfigModel.class)
        .orElseGet(BundleMigrationConfigModel::new);
  }
  
  private void updateMigrationConfig(@NonNull final BundleMigrationConfigModel config) {
    final Boolean updated = Failsafe.with(retryPolicy)
        .get(() -> tryUpdateMigrationConfig(config));
    // After the retries are used up, a false result becomes an error here.
    if (BooleanUtils.isFalse(updated)) {
      throw buildInternalServerException("Failed to set Release Lifecycle migration config");
    }
  }
  
  /**
   * Reads the config back after writing it and returns false when the stored value differs, so the
   * retry policy tries the write again.
   */
  private boolean tryUpdateMigrationConfig(@NonNull final BundleMigrationConfigModel config) {
    setMigrationConfig(config);
    var updatedConfig = getMigrationConfig();
    if (!config.equals(updatedConfig)) {
      log.debug("Delay of Release Lifecycle migration config update: {} vs {}", config, updatedConfig);
      log.warn("Retry of Release Lifecycle migration config update ...");
      return false;
    }
    return true;
  }
  
  private void setMigrationConfig(@NonNull final BundleMigrationConfigModel config) {
    try {
      bundleAccessService.getPlatformConfigClient()
          .updateConfig(BUNDLE_HANDLER_MIGRATION_KEY, oldConfig -> config, BundleMigrationConfigModel.class, false);
    } catch (RuntimeException ex) {
      throw buildInternalServerException(ex, "Failed to set Release Lifecycle migration config");
    }
  }
  
  @NonNull
  private List<BundleMigrationVersion> getIncompleteMigrations(@NonNull final BundleMigrationConfigModel config) {
    return Arrays.stream(BundleMigrationVersion.values()).filter(version -> {
      final BundleMigrationKey key = version.getMigrationKey();
      // A key that was never recorded (null) is incomplete, just like one stored as false.
      Boolean migrated = config.getMigrations().get(key);
      return BooleanUtils.isNotTrue(migrated);
    }).toList();
  }
  
  /**
   * Compares only the number of stored entries with the number of versions, so a key stored with
   * false still counts.
   */
  private boolean allMigrationsCompleted(@NonNull final BundleMigrationConfigModel config) {
    final int countActual = config.getMigrations().size();
    final int countExpected = BundleMigrationVersion.values().length;
    if (countActual < countExpected) {
      log.info("Release Lifecycle migrations are not completed: {}/{}", countActual, countExpected);
      return false;
    }
    return true;
  }
  
  /**
   * Builds the default retry policy to update Artifactory config model.
   */
  @NonNull
  public static RetryPolicy<Boolean> buildRetryPolicy() {
    // Waits from 1 s up to 10 s between attempts, retrying at most 10 times. Only a false result
    // is retried; any thrown exception stops the retries at once.
    return RetryPolicy.<Boolean>builder()
        .withBackoff(1L, 10L, ChronoUnit.SECONDS)
        .abortOn(Throwable.class)
        .handleResult(false)
        .withMaxRetries(10)
        .build();
  }
}
