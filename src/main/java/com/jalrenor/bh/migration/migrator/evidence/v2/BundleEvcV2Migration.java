/*
 * Bundle migration step that loads every bundle record stored with schema V2 and hands each one in
 * turn to BundleEvcV2SingleMigrationTx, which rewrites that bundle's evidence as V3. The
 * per-bundle work and its transaction handling belong to that collaborator; this class only picks
 * the records and reports failure.
 */
package com.jalrenor.bh.migration.migrator.evidence.v2;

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
public class BundleEvcV2Migration extends BundleMigration {

    private final BundleEvcV2SingleMigrationTx bundleEvidenceV2SingleMigrationTx;
    private final BundleRecordService bundleRecordService;

    /**
     * All three collaborators are required; Lombok throws NullPointerException for a null argument
     * before the superclass is built.
     */
    public BundleEvcV2Migration(
            @NonNull BundleEvcV2SingleMigrationTx bundleDescriptorSingleMigrationTx,
            @NonNull BundleRecordService bundleRecordService,
            @NonNull BundleMigrationConfig bundleMigrationConfig) {
        super(bundleMigrationConfig);
        this.bundleEvidenceV2SingleMigrationTx = bundleDescriptorSingleMigrationTx;
        this.bundleRecordService = bundleRecordService;
    }

    @Override
    public void migrate() {
        try {
            // Only V2 records are selected, so bundles already moved to V3 by an earlier run are
            // not loaded again.
            List<BundleRecord> bundles = bundleRecordService.getBundleRecordsBySchema(BundleSchema.V2);
            bundles.forEach(bundleEvidenceV2SingleMigrationTx::migrateBundleEvidence);
        } catch (BundleException e) {
            throw BundleExceptionFactory.buildInternalServerException(e, "Failed to finish Release Bundle evidence v2 migration");
        }
    }
}
