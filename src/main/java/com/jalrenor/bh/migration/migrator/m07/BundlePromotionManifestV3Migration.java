/*
 * Selects the promotion records still at schema V3 and hands them, with the per-record transaction
 * step, to the shared migration base class built from the supplied configuration.
 */
package com.jalrenor.bh.migration.migrator.m07;

import com.jalrenor.bh.migration.BundleMigration;
import com.jalrenor.bh.migration.BundleMigrationConfig;
import com.jalrenor.bh.migration.BundleMigrationService;
import com.jalrenor.bh.migration.BundleMigrationTx;
import com.jalrenor.bh.migration.model.record.PromotionRecordV1;
import com.jalrenor.bh.model.enums.schema.PromotionSchema;

import java.util.List;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class BundlePromotionManifestV3Migration extends BundleMigration<PromotionRecordV1> {
    @Getter(onMethod_ = {@Override})
    private final BundleMigrationTx<PromotionRecordV1> migrationTx;
    private final BundleMigrationService migrationService;

    public BundlePromotionManifestV3Migration(
            @NonNull BundleMigrationTx<PromotionRecordV1> migrationTx,
            @NonNull BundleMigrationService migrationService,
            @NonNull BundleMigrationConfig migrationConfig
    ) {
        super(migrationConfig);
        this.migrationTx = migrationTx;
        this.migrationService = migrationService;
    }

    @Override
    @NonNull
    protected List<PromotionRecordV1> getMigrationItems() {
        // Only V3 promotions are returned. The transaction step sets a migrated promotion to V4,
        // so it drops out of later runs.
        return migrationService.getPromotionRecordsV1BySchema(PromotionSchema.V3);
    }
}
