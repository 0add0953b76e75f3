/*
 * Runs the release bundle evidence migration for each bundle record still on schema V1. Records
 * are handed one at a time to the single-bundle transaction bean, in the order the record service
 * returns them. Any BundleException from the lookup or from a bundle is rethrown as an internal
 * server error, which ends the loop. Bundles handled before the failing one are not undone here.
 */
package com.jalrenor.bh.migration.migrator.evidence.v1;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.migration.BundleMigration;
import com.jalrenor.bh.migration.BundleMigrationConfig;
import com.jalrenor.bh.model.enums.schema.BundleSchema;
import com.jalrenor.bh.service.dao.BundleRecordService;

import java.util.List;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class BundleEvcV1Migration extends BundleMigration {
    private final BundleEvcV1SingleMigrationTx bundleEvidenceSingleMigrationTx;
    private final BundleRecordService bundleRecordService;

    public BundleEvcV1Migration(@NonNull BundleEvcV1SingleMigrationTx bundleEvidenceSingleMigrationTx,
                                @NonNull BundleRecordService bundleRecordService, @NonNull BundleMigrationConfig bundleMigrationConfig) {
        super(bundleMigrationConfig);
        this.bundleEvidenceSingleMigrationTx = bundleEvidenceSingleMigrationTx;
        this.bundleRecordService = bundleRecordService;
    }

    @Override
    public void migrate() {
        try {
            List<BundleRecord> bundles = bundleRecordService.getBundleRecordsBySchema(BundleSchema.V1);
            // Each call goes through the injected bean, whose method is marked REQUIRES_NEW, so
            // every bundle commits or rolls back in its own transaction.
            bundles.forEach(bundleEvidenceSingleMigrationTx::migrateBundleEvidence);
        } catch (BundleException e) {
            throw BundleExceptionFactory.buildInternalServerException(e, "Failed to finish Release Bundle evidence v1 migration");
        }
    }
}
