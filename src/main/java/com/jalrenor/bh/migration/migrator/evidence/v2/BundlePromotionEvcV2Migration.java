/*
 * Moves release bundle promotion evidence from the old stored form to the newer one, one promotion
 * at a time. It loads every promotion record whose schema is V3 and looks up each one's bundle
 * record; promotions with no bundle record are skipped. For each one it builds an evidence context
 * and passes it, with the record, to the single-migration transaction object.
 */
package com.jalrenor.bh.migration.migrator.evidence.v2;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.context.BundleEvidenceContext;
import com.jalrenor.bh.context.request.evidence.BundleEvidenceBaseContext;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.dao.record.PromotionRecord;
import com.jalrenor.bh.migration.BundleMigration;
import com.jalrenor.bh.migration.BundleMigrationConfig;
import com.jalrenor.bh.model.enums.schema.PromotionSchema;
import com.jalrenor.bh.service.dao.BundlePromotionRecordService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.util.BundlePathUtils;

import java.util.List;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class BundlePromotionEvcV2Migration extends BundleMigration {

    private final BundlePromotionEvcV2SingleMigrationTx bundlePromotionEvidenceV2SingleMigrationTx;

    private final BundlePromotionRecordService bundlePromotionRecordService;

    private final BundleRecordService bundleRecordService;

    public BundlePromotionEvcV2Migration(
        @NonNull BundlePromotionEvcV2SingleMigrationTx bundlePromotionEvidenceV2SingleMigrationTx,
        @NonNull BundlePromotionRecordService bundlePromotionRecordService,
        @NonNull BundleRecordService bundleRecordService,
        @NonNull BundleMigrationConfig bundleMigrationConfig) {
        super(bundleMigrationConfig);
        this.bundlePromotionEvidenceV2SingleMigrationTx = bundlePromotionEvidenceV2SingleMigrationTx;
        this.bundlePromotionRecordService = bundlePromotionRecordService;
        this.bundleRecordService = bundleRecordService;
    }

    @Override
    public void migrate() {
        try {
            // Only V3 records are picked up; the transaction sets each migrated record to V4, so a
            // later run does not select it again.
            List<PromotionRecord> promotions = bundlePromotionRecordService.getPromotionRecordsBySchema(List.of(PromotionSchema.V3));
            promotions.forEach(promotion -> bundleRecordService.getBundleRecordOptional(promotion.getBundleId())
                    .ifPresent(bundleRecord -> {
                        // The selector is derived from the promotion's creation time, and the
                        // transaction appends ".json.evd" to it to find the old envelope.
                        BundleEvidenceContext ctxExt = buildEvidenceContext(bundleRecord, promotion.getCreatedAt());
                        // The try sits inside the loop, so a failure for one promotion is logged
                        // and the remaining promotions are still processed.
                        try {
                            bundlePromotionEvidenceV2SingleMigrationTx.migratePromotionEvidence(ctxExt, promotion);
                        } catch (BundleException e) {
                            log.error("Failed to migrate Release Bundle {}:{} promotion evidence v2.", ctxExt.getReleaseBundleName(), ctxExt.getReleaseBundleVersion(), e);
                        }
                    }));
        } catch (BundleException e) {
            // A BundleException reaching this outer catch ends the whole run as an internal server
            // error, not a per-promotion log entry.
            throw BundleExceptionFactory.buildInternalServerException(e,
                    "Failed to finish Release Bundle promotion evidence v2 migration");
        }
    }

    /**
     * Builds a context carrying the bundle's repository key, name and version, with the promotion
     * manifest name for the given creation time as its selector.
     */
    @NonNull
    private BundleEvidenceContext buildEvidenceContext(@NonNull BundleRecord bundleRecord, long createdMillis) {
        String evidenceName = BundlePathUtils.buildPromotionManifestName(createdMillis);
        return BundleEvidenceBaseContext.builder()
                .selector(evidenceName)
                .repositoryKey(bundleRecord.getBundleRepo())
                .releaseBundleVersion(bundleRecord.getBundleVersion())
                .releaseBundleName(bundleRecord.getBundleName())
                .build();
    }
}
