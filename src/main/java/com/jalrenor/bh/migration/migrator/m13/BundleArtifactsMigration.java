/*
 * Selects every bundle record still at schema V3 as the work for this migration step. The
 * per-record step is the transaction object exposed through the generated getter.
 * BundleArtifactsMigrationTx sets the schema to V4 after creating the bundle's artifact records,
 * so a migrated bundle no longer matches this V3 query.
 */
package com.jalrenor.bh.migration.migrator.m13;

import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.migration.BundleMigration;
import com.jalrenor.bh.migration.BundleMigrationConfig;
import com.jalrenor.bh.migration.BundleMigrationService;
import com.jalrenor.bh.migration.BundleMigrationTx;
import com.jalrenor.bh.model.enums.schema.BundleSchema;

import java.util.List;

import lombok.Getter;
import lombok.NonNull;

public class BundleArtifactsMigration extends BundleMigration<BundleRecord> {

    @Getter
    private final BundleMigrationTx<BundleRecord> migrationTx;

    private final BundleMigrationService migrationService;

    public BundleArtifactsMigration(
            @NonNull final BundleMigrationTx<BundleRecord> migrationTx,
            @NonNull final BundleMigrationService migrationService,
            @NonNull final BundleMigrationConfig migrationConfig
    ) {
        super(migrationConfig);
        this.migrationTx = migrationTx;
        this.migrationService = migrationService;
    }

    @Override
    @NonNull
    protected List<BundleRecord> getMigrationItems() {
        // get bundle records in a v3 schema
        return migrationService.getBundleRecordsBySchema(BundleSchema.V3);
    }
}
