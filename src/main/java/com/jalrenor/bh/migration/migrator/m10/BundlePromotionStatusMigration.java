/*
 * Selects the promotion records for the m10 status migration: the V1-model promotion records whose
 * schema is V4, as returned by the migration service. The per-item transaction object is exposed
 * through a Lombok getter, while the config goes to the BundleMigration constructor.
 */
package com.jalrenor.bh.migration.migrator.m10;

import com.jalrenor.bh.migration.BundleMigration;
import com.jalrenor.bh.migration.BundleMigrationConfig;
import com.jalrenor.bh.migration.BundleMigrationService;
import com.jalrenor.bh.migration.BundleMigrationTx;
import com.jalrenor.bh.migration.model.record.PromotionRecordV1;
import com.jalrenor.bh.model.enums.schema.PromotionSchema;

import java.util.List;

import lombok.Getter;
import lombok.NonNull;

public class BundlePromotionStatusMigration extends BundleMigration<PromotionRecordV1> {

    @Getter
    private final BundleMigrationTx<PromotionRecordV1> migrationTx;
    private final BundleMigrationService migrationService;

    public BundlePromotionStatusMigration(
            @NonNull BundleMigrationTx<PromotionRecordV1> migrationTx,
            @NonNull BundleMigrationService migrationService,
            @NonNull BundleMigrationConfig migrationConfig) {
        super(migrationConfig);
        this.migrationTx = migrationTx;
        this.migrationService = migrationService;
    }

    @NonNull
    @Override
    protected List<PromotionRecordV1> getMigrationItems() {
        // The schema is fixed at V4, so promotions stored under any other schema are not picked up
        // by this step.
        return migrationService.getPromotionRecordsV1BySchema(PromotionSchema.V4);
    }
}
