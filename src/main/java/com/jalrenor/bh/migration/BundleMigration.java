/*
 * Template for one migration: a subclass supplies the items and the transaction that migrates each
 * one, and migrate runs them with progress logging, then records the key as done; any exception is
 * rethrown wrapped with the key.
 */
package com.jalrenor.bh.migration;

import static com.jalrenor.bh.acl.error.factory.BundleExceptionFactory.buildInternalServerException;
import static com.jalrenor.bh.migration.BundleMigrationProgress.runWithProgressReport;

import java.util.List;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public abstract class BundleMigration<T> {
  
  private final BundleMigrationConfig migrationConfig;
  
  public final void migrate(@NonNull final BundleMigrationKey key) {
    try {
      final List<T> migrationItems = getMigrationItems();
      final BundleMigrationTx<T> migrationTx = getMigrationTx();
      runWithProgressReport(migrationTx, migrationItems);
      // Reached only after every item migrated without throwing, so a failed run leaves the key
      // unmarked and it is attempted again next time.
      migrationConfig.markMigrated(key);
      
    } catch (Exception ex) {
      throw buildInternalServerException(ex, "Failed to perform RLM migration: " + key);
    }
  }
  
  @NonNull
  protected abstract List<T> getMigrationItems();
  
  @NonNull
  protected abstract BundleMigrationTx<T> getMigrationTx();
}
