/*
 * Selects promotion records that have no audit yet and pairs them with an injected per-record
 * transaction, both supplied to the BundleMigration base class, whose constructor receives the
 * config.
 */
package com.jalrenor.bh.migration.migrator.m04;

import com.jalrenor.bh.migration.BundleMigration;
import com.jalrenor.bh.migration.BundleMigrationConfig;
import com.jalrenor.bh.migration.BundleMigrationService;
import com.jalrenor.bh.migration.BundleMigrationTx;
import com.jalrenor.bh.migration.model.record.PromotionRecordV1;

import java.util.List;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

/**
 * audit migration migrating promotion records to new audit table
 */
@Slf4j
public class BundlePromotionAuditMigration extends BundleMigration<PromotionRecordV1> {


    /**
     * Kept only so that getMigrationTx can return it, and never called directly here.
     */
    private final BundleMigrationTx<PromotionRecordV1> migrationTx;
    private final BundleMigrationService migrationService;

    public BundlePromotionAuditMigration(
            @NonNull BundleMigrationTx<PromotionRecordV1> migrationTx,
            @NonNull BundleMigrationService migrationService,
            @NonNull BundleMigrationConfig migrationConfig) {
        super(migrationConfig);

        this.migrationTx = migrationTx;
        this.migrationService = migrationService;
    }

    @Override
    protected @NonNull List<PromotionRecordV1> getMigrationItems() {

        // Fetched from the migration service on every call, and no list is cached in this class.
        return migrationService.getPromotionsWithoutAudits();
    }

    @Override
    public BundleMigrationTx<PromotionRecordV1> getMigrationTx() {

        return migrationTx;
    }
}
