/*
 * Creates artifact records for every bundle whose record is at schema V3 by passing each record,
 * in list order, to the transactional helper, which reads the manifest, writes the artifacts and
 * moves the bundle to V4. The record list is read once up front. A BundleException from the lookup
 * or from any bundle stops the loop and is rethrown as an internal server error, while bundles
 * handled before it keep their changes.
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
 * Create Release Bundle artifacts, based on the bundle manifest file.
 * Applies for Release Bundles V3.
 */
public class BundleArtifactsMigration extends BundleMigration {

    private final BundleArtifactsMigrationTx bundleArtifactsMigrationTx;
    private final BundleRecordService bundleRecordService;

    public BundleArtifactsMigration(
        @NonNull BundleArtifactsMigrationTx bundleArtifactsMigrationTx,
        @NonNull BundleRecordService bundleRecordService,
        @NonNull BundleMigrationConfig bundleMigrationConfig
    ) {
        super(bundleMigrationConfig);
        this.bundleArtifactsMigrationTx = bundleArtifactsMigrationTx;
        this.bundleRecordService = bundleRecordService;
    }

    @Override
    public void migrate() {
        try {
            List<BundleRecord> records = bundleRecordService.getBundleRecordsBySchema(BundleSchema.V3);
            // The helper method declares BundleException, and a Consumer method reference compiles
            // only if that exception is unchecked, so it propagates straight out of forEach into
            // the catch below.
            records.forEach(bundleArtifactsMigrationTx::migrateBundleArtifacts);
        } catch (BundleException e) {
            throw BundleExceptionFactory.buildInternalServerException(e, "Failed to finish Release Bundle artifacts migration");
        }
    }
}
