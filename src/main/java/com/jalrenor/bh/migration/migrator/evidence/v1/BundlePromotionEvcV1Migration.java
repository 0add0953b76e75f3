/*
 * Migrates promotion evidence for each promotion record on schema V1 or V2, one promotion at a
 * time. For each promotion it looks up the bundle record and skips the promotion if no bundle is
 * found. Otherwise it builds an evidence context from the bundle's name, version and repository
 * plus a selector derived from the promotion's creation time. That context and the promotion go to
 * the single-promotion bean. A BundleException from the lookups or from any promotion is rethrown
 * as an internal server error and ends the run.
 */
package com.jalrenor.bh.migration.migrator.evidence.v1;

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
public class BundlePromotionEvcV1Migration extends BundleMigration {
    private final BundlePromotionEvcV1SingleMigrationTx bundlePromotionEvidenceV1SingleMigrationTx;
    private final BundlePromotionRecordService promotionRecordService;
    private final BundleRecordService bundleRecordService;

    public BundlePromotionEvcV1Migration(@NonNull BundlePromotionEvcV1SingleMigrationTx bundlePromotionEvidenceV1SingleMigrationTx,
                                         @NonNull BundlePromotionRecordService promotionRecordService,
                                         @NonNull BundleRecordService bundleRecordService,
                                         @NonNull BundleMigrationConfig bundleMigrationConfig) {
        super(bundleMigrationConfig);
        this.bundlePromotionEvidenceV1SingleMigrationTx = bundlePromotionEvidenceV1SingleMigrationTx;
        this.promotionRecordService = promotionRecordService;
        this.bundleRecordService = bundleRecordService;
    }

    @Override
    public void migrate() {
        try {
            for (PromotionRecord promotion : promotionRecordService.getPromotionRecordsBySchema(List.of(PromotionSchema.V1, PromotionSchema.V2))) {
                // When no bundle record matches the promotion's bundle id, the promotion is
                // skipped silently and left as it is.
                bundleRecordService.getBundleRecordOptional(promotion.getBundleId()).ifPresent(bundleRecord -> {
                    BundleEvidenceContext ctx = buildEvidenceContext(bundleRecord, promotion.getCreatedAt());
                    bundlePromotionEvidenceV1SingleMigrationTx.migratePromotionEvidence(ctx, promotion);
                });
            }
        } catch (BundleException e) {
            throw BundleExceptionFactory.buildInternalServerException(e, "Failed to finish Release Bundle promotion evidence v1/v2 migration");
        }
    }

    /**
     * The selector is derived only from the promotion's creation time in milliseconds, while
     * repository, version and name come from the bundle record, not the promotion.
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
