/*
 * Lists the work for the m08 migration step: the latest action messages as returned by the
 * migration service, with no filtering or ordering added here. The per-item transaction object is
 * exposed through a Lombok getter, and the config goes to the BundleMigration constructor.
 */
package com.jalrenor.bh.migration.migrator.m08;

import com.jalrenor.bh.migration.BundleMigration;
import com.jalrenor.bh.migration.BundleMigrationConfig;
import com.jalrenor.bh.migration.BundleMigrationService;
import com.jalrenor.bh.migration.BundleMigrationTx;
import com.jalrenor.bh.migration.model.record.BundleActionMessage;

import java.util.List;

import lombok.Getter;
import lombok.NonNull;

public class BundleAuditEventMessageMigration extends BundleMigration<BundleActionMessage> {

    @Getter
    private final BundleMigrationTx<BundleActionMessage> migrationTx;
    private final BundleMigrationService migrationService;

    public BundleAuditEventMessageMigration(
            @NonNull BundleMigrationTx<BundleActionMessage> migrationTx,
            @NonNull BundleMigrationService migrationService,
            @NonNull BundleMigrationConfig migrationConfig) {
        super(migrationConfig);
        this.migrationTx = migrationTx;
        this.migrationService = migrationService;
    }

    @NonNull
    @Override
    protected List<BundleActionMessage> getMigrationItems() {
        // The service's list is returned as is, so its size and order are exactly what this step
        // works through.
        return migrationService.getLatestActionMessages();
    }
}
