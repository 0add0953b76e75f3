/*
 * Applies a migration transaction to each item in list order, logging percentage progress; an
 * exception from one item stops the rest.
 */
package com.jalrenor.bh.migration;

import java.util.List;

import lombok.NonNull;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

/**
 * Designed to periodically notify the migration process.
 */
@Slf4j
@UtilityClass
public class BundleMigrationProgress {
  
  public static <T> void runWithProgressReport(@NonNull final BundleMigrationTx<T> migrationTx,
      @NonNull final List<T> migrationItems) {
    int count = 0, percent = 0;
    final int total = migrationItems.size();
    for (T migrationItem : migrationItems) {
      count++;
      migrationTx.migrate(migrationItem);
      // Integer percent, e.g. 33, 66, 100 for 3 items; logged only when it rises, with 100 capped
      // to 99. An empty list skips the loop, so zero is never divided by.
      int currentPercent = (count * 100) / total;
      
      if (currentPercent > percent) {
        percent = Math.min(currentPercent, 99);
        var name = migrationTx.getClass().getSimpleName();
        log.info("The migration {} is in progress: {}%", name, percent);
      }
    }
  }
}
