/*
 * Selects bundle version records that have no audit yet and pairs them with an injected per-record
 * migration transaction, both supplied to the BundleMigration base class. The constructor hands
 * the config to the base class, and the service is used only to fetch the records.
 */
package com.jalrenor.bh.migration.migrator.m03;

import com.jalrenor.bh.migration.BundleMigration;
import com.jalrenor.bh.migration.BundleMigrationConfig;
import com.jalrenor.bh.migration.BundleMigrationService;
import com.jalrenor.bh.migration.BundleMigrationTx;
import com.jalrenor.bh.migration.model.record.BundleRecordV1;

import java.util.List;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

/**
 * audit migration migrating versions records to new audit table
 */
@Slf4j
public class BundleAuditMigration extends BundleMigration<BundleRecordV1> {


    private final BundleMigrationTx<BundleRecordV1> migrationTx;
    private final BundleMigrationService migrationService;

    public BundleAuditMigration(
            @NonNull BundleMigrationTx<BundleRecordV1> migrationTx,
            @NonNull BundleMigrationService migrationService,
            @NonNull BundleMigrationConfig migrationConfig) {
        super(migrationConfig);

        this.migrationTx = migrationTx;
        this.migrationService = migrationService;
    }

    @Override
    protected @NonNull List<BundleRecordV1> getMigrationItems() {

        // The service is queried again on each call, and no list is cached in this class.
        return migrationService.getBundlesVersionsWithoutAudits();
    }

    @Override
    public BundleMigrationTx<BundleRecordV1> getMigrationTx() {

        return migrationTx;
    }
}
