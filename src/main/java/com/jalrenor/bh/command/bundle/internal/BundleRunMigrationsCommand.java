/*
 * Runs bundle migrations on request: a blank key runs every migration through the handler, and any
 * other key selects one migration by its key string. An unknown key is only logged as a warning
 * and raises nothing.
 */
package com.jalrenor.bh.command.bundle.internal;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.migration.BundleMigrationHandler;
import com.jalrenor.bh.migration.BundleMigrationKey;
import com.jalrenor.bh.migration.BundleMigrationVersion;
import com.jalrenor.bh.resource.model.request.internal.RunMigrationsRequest;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
@AllArgsConstructor
/**
 * Command for running Release Bundle migrations
 */
public class BundleRunMigrationsCommand {

    private final BundleMigrationHandler migrationHandler;

    /**
     * Built once at class load, keyed by each version's key string; Collectors.toMap throws
     * IllegalStateException if two versions share a key string.
     */
    private static final Map<String, BundleMigrationVersion> MIGRATION_VERSIONS = Arrays.stream(BundleMigrationVersion.values())
            .collect(Collectors.toMap(k -> k.getMigrationKey().toString(), v -> v));

    public void run(@NonNull RunMigrationsRequest request) throws BundleException {
        if (StringUtils.isBlank(request.getMigrationKey())) {
            log.info("Manual invocation of all RLM migrations");
            migrationHandler.runMigrations();
        } else {
            log.info("Manual invocation of the RLM migration: {}", request.getMigrationKey());
            runSelectedMigration(request);
        }
    }

    private void runSelectedMigration(@NonNull RunMigrationsRequest request) {
        String key = request.getMigrationKey();
        if (MIGRATION_VERSIONS.containsKey(key)) {
            BundleMigrationVersion migrationVersion = MIGRATION_VERSIONS.get(key);
            Class<?> migrationClass = migrationVersion.getMigrationClass();
            BundleMigrationKey migrationKey = migrationVersion.getMigrationKey();
            // The handler's migrations are keyed by class, so the version supplies both the class
            // that finds the instance and the key passed to migrate.
            migrationHandler.getMigrations().get(migrationClass).migrate(migrationKey);
            log.info("Finished the selected RLM migration: {}", key);
        } else {
            log.warn("No RLM migration found for key: {}", key);
        }
    }
}
