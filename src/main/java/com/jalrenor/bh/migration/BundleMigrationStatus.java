/*
 * Lists the three states a bundle migration can report: running, failed or completed.
 */
package com.jalrenor.bh.migration;

public enum BundleMigrationStatus {
    RUNNING, FAILED, COMPLETED
}
