/*
 * Splits stored artifact paths for every bundle whose record is at schema V4 by handing each
 * record, in list order, to the transactional helper, which rewrites that bundle's item rows and
 * moves it to V5. The record list is read once before any bundle is processed.
 */
package com.jalrenor.bh.migration.migrator.bundle.item;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.migration.BundleMigration;
import com.jalrenor.bh.migration.BundleMigrationConfig;
import com.jalrenor.bh.model.enums.schema.BundleSchema;
import com.jalrenor.bh.service.dao.BundleRecordService;

import java.util.List;

import lombok.NonNull;

/**
 * Split Release Bundle artifacts path and name.<br>
 * Applies on Release Bundles V4.
 */
public class BundleArtifactsPathNameMigration extends BundleMigration {

    private final BundleArtifactsPathNameMigrationTx bundleArtifactsPathNameMigrationTx;
    private final BundleRecordService bundleRecordService;

    public BundleArtifactsPathNameMigration(
        @NonNull BundleArtifactsPathNameMigrationTx bundleArtifactsPathNameMigrationTx,
        @NonNull BundleRecordService bundleRecordService,
        @NonNull BundleMigrationConfig bundleMigrationConfig
    ) {
        super(bundleMigrationConfig);
        this.bundleArtifactsPathNameMigrationTx = bundleArtifactsPathNameMigrationTx;
        this.bundleRecordService = bundleRecordService;
    }

    @Override
    public void migrate()  {
        try {
            // Only V4 records are selected, which are the bundles the artifacts migration has
            // already given artifact records; V3 bundles are left for that earlier step.
            List<BundleRecord> records = bundleRecordService.getBundleRecordsBySchema(BundleSchema.V4);
            records.forEach(bundleArtifactsPathNameMigrationTx::migrateBundleArtifactsPathAndName);
        } catch (BundleException e) {
            // A BundleException from the lookup or from any bundle stops the loop, and bundles
            // finished before it keep their committed changes.
            throw BundleExceptionFactory.buildInternalServerException(e, "Failed to finish Release Bundle artifacts path and name migration");
        }
    }
}
