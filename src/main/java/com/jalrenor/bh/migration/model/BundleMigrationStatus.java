package com.jalrenor.bh.migration.model;

/**
 * The stages of the release bundle migration
 */
public enum BundleMigrationStatus {
    /**
     * The config model holds this as a nullable field, so a stage may also be absent.
     */
    RUNNING,
    FAILED,
    COMPLETED
}
