/*
 * Selects the bundle records still at schema V2 and hands them, with the per-record transaction
 * step, to the shared migration base class built from the supplied configuration.
 */
package com.jalrenor.bh.migration.migrator.m06;

import com.jalrenor.bh.migration.BundleMigration;
import com.jalrenor.bh.migration.BundleMigrationConfig;
import com.jalrenor.bh.migration.BundleMigrationService;
import com.jalrenor.bh.migration.BundleMigrationTx;
import com.jalrenor.bh.migration.model.record.BundleRecordV1;
import com.jalrenor.bh.model.enums.schema.BundleSchema;

import java.util.List;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class BundleManifestV2Migration extends BundleMigration<BundleRecordV1> {
    @Getter(onMethod_ = {@Override})
    private final BundleMigrationTx<BundleRecordV1> migrationTx;
    private final BundleMigrationService migrationService;

    public BundleManifestV2Migration(
            @NonNull BundleMigrationTx<BundleRecordV1> migrationTx,
            @NonNull BundleMigrationService migrationService,
            @NonNull BundleMigrationConfig migrationConfig
    ) {
        super(migrationConfig);
        this.migrationTx = migrationTx;
        this.migrationService = migrationService;
    }

    @Override
    @NonNull
    protected List<BundleRecordV1> getMigrationItems() {
        // Only V2 records are returned. The transaction step sets a migrated record to V3, so that
        // record drops out of later runs.
        return migrationService.getBundleRecordsV1BySchema(BundleSchema.V2);
    }
}
