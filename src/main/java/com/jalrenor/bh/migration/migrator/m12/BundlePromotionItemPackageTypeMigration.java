/*
 * Chooses the work for a migration step over promotion artifacts. The item list comes from the
 * migration service's query for artifacts whose package type is not yet set. The per-item step is
 * the transaction object passed in and exposed through the generated getter, and the configuration
 * goes unchanged to the base class.
 */
package com.jalrenor.bh.migration.migrator.m12;

import com.jalrenor.bh.dao.record.PromotionArtifactRecord;
import com.jalrenor.bh.migration.BundleMigration;
import com.jalrenor.bh.migration.BundleMigrationConfig;
import com.jalrenor.bh.migration.BundleMigrationService;
import com.jalrenor.bh.migration.BundleMigrationTx;

import java.util.List;

import lombok.Getter;
import lombok.NonNull;

public class BundlePromotionItemPackageTypeMigration extends BundleMigration<PromotionArtifactRecord> {

    /**
     * Lombok generates getMigrationTx() for this field, which is how the per-item step is reached.
     */
    @Getter
    private final BundleMigrationTx<PromotionArtifactRecord> migrationTx;

    private final BundleMigrationService migrationService;

    public BundlePromotionItemPackageTypeMigration(
            @NonNull final BundleMigrationTx<PromotionArtifactRecord> migrationTx,
            @NonNull final BundleMigrationService migrationService,
            @NonNull final BundleMigrationConfig migrationConfig
    ) {
        super(migrationConfig);
        this.migrationTx = migrationTx;
        this.migrationService = migrationService;
    }

    @Override
    @NonNull
    protected List<PromotionArtifactRecord> getMigrationItems() {
        // get artifacts where package type is NULL
        return migrationService.getPromotionArtifactsWithoutPackageType();
    }
}
