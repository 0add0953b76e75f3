/*
 * Migrates every release bundle record still at schema V1 by passing each one, in list order, to
 * the single-bundle migrator, which converts it in a transaction of its own. A BundleException
 * from the query or from any bundle ends the loop and is rethrown as an internal server error.
 * Bundles after the failing one stay at V1, while earlier ones have already been migrated in their
 * own transactions.
 */
package com.jalrenor.bh.migration.migrator.descriptor;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.migration.BundleMigration;
import com.jalrenor.bh.migration.BundleMigrationConfig;
import com.jalrenor.bh.model.enums.schema.BundleSchema;
import com.jalrenor.bh.service.dao.BundleRecordService;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class BundleDescriptorMigration extends BundleMigration {

    private final BundleDescriptorSingleMigrationTx bundleDescriptorSingleMigrationTx;
    private final BundleRecordService bundleRecordService;

    public BundleDescriptorMigration(
            @NonNull BundleDescriptorSingleMigrationTx bundleDescriptorSingleMigrationTx,
            @NonNull BundleRecordService bundleRecordService,
            @NonNull BundleMigrationConfig bundleMigrationConfig
    ) {
        super(bundleMigrationConfig);
        this.bundleDescriptorSingleMigrationTx = bundleDescriptorSingleMigrationTx;
        this.bundleRecordService = bundleRecordService;
    }

    @Override
    public void migrate() {
        try {
            var bundles = bundleRecordService.selectBundleRecordsBySchema(BundleSchema.V1);
            // BundleException is unchecked, which is what lets this method reference throw from
            // inside forEach.
            bundles.forEach(bundleDescriptorSingleMigrationTx::migrateBundleDescriptor);
        } catch (BundleException e) {
            throw BundleExceptionFactory.buildInternalServerException("Failed to finish Release Bundle descriptor migration", e);
        }
    }

}
