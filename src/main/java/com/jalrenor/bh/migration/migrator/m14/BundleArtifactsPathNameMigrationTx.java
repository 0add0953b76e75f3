/*
 * Updates the path and name of each of a bundle's artifacts returned by the repository-path query,
 * then marks the bundle as schema V5, all in one new transaction per bundle.
 */
package com.jalrenor.bh.migration.migrator.m14;

import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.migration.BundleMigrationService;
import com.jalrenor.bh.migration.BundleMigrationTx;
import com.jalrenor.bh.model.enums.schema.BundleSchema;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@AllArgsConstructor
public class BundleArtifactsPathNameMigrationTx implements BundleMigrationTx<BundleRecord> {

    private final BundleMigrationService migrationService;

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void migrate(@NonNull final BundleRecord bundle) {

        long bundleId = bundle.getBundleId();
        // Each artifact is passed to updateBundleArtifactPathAndName in turn; with an empty list
        // nothing is updated, but the schema still moves to V5.
        migrationService.getBundleArtifactsWithRepoPath(bundleId).forEach(migrationService::updateBundleArtifactPathAndName);

        // update bundle record schema
        migrationService.updateBundleRecordSchema(bundleId, BundleSchema.V5);
    }
}
