/*
 * Moves every promotion record at schema V1 or V2 through the single-promotion migrator, one
 * promotion at a time. For each promotion it loads the owning bundle record. It then builds an
 * extension context holding the bundle's name, version and repository, plus an extension name
 * derived from the promotion's creation time. A failure on one promotion is logged and the loop
 * continues; only a failure outside a single migration aborts the run as an internal server error.
 */
package com.jalrenor.bh.migration.migrator.descriptor;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.context.BundleExtensionContext;
import com.jalrenor.bh.context.request.extension.BundleExtensionBaseContext;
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
public class BundlePromotionDescriptorMigration extends BundleMigration {
    private final BundlePromotionDescriptorSingleMigrationTx bundlePromotionDescriptorSingleMigrationTx;

    private final BundlePromotionRecordService bundlePromotionRecordService;

    private final BundleRecordService bundleRecordService;

    public BundlePromotionDescriptorMigration(
            @NonNull BundlePromotionDescriptorSingleMigrationTx bundlePromotionDescriptorSingleMigrationTx,
            @NonNull BundlePromotionRecordService bundlePromotionRecordService,
            @NonNull BundleRecordService bundleRecordService,
            @NonNull BundleMigrationConfig bundleMigrationConfig
    ) {
        super(bundleMigrationConfig);
        this.bundlePromotionDescriptorSingleMigrationTx = bundlePromotionDescriptorSingleMigrationTx;
        this.bundlePromotionRecordService = bundlePromotionRecordService;
        this.bundleRecordService = bundleRecordService;
    }

    @Override
    public void migrate() {
        try {
            // Both older schemas are selected in one query, so the single migrator receives V1 and
            // V2 records alike.
            List<PromotionRecord> promotions = bundlePromotionRecordService.getPromotionRecordsBySchema(List.of(
                    PromotionSchema.V1,
                    PromotionSchema.V2
            ));
            promotions.forEach(promotion ->
                bundleRecordService.getBundleRecord(promotion.getBundleId())
                        .ifPresent(bundleRecord -> {
                            var ctxExt = buildExtensionContext(bundleRecord, promotion.getCreatedAt());
                            // Catching per promotion keeps one failure from stopping the remaining
                            // promotions, unlike the bundle descriptor migration.
                            try {
                                bundlePromotionDescriptorSingleMigrationTx.migratePromotionDescriptor(promotion, ctxExt);
                            } catch (BundleException e) {
                                log.error(
                                        "Failed to migrate Release Bundle {}:{} promotion descriptor.",
                                        ctxExt.getReleaseBundleName(),
                                        ctxExt.getReleaseBundleVersion(),
                                        e
                                );
                            }
                        })
            );
        } catch (BundleException e) {
            // This is reached when the promotion query or a bundle record lookup throws.
            throw BundleExceptionFactory.buildInternalServerException("Failed to finish Release Bundle promotion descriptor migration", e);
        }
    }

    @NonNull
    private BundleExtensionContext buildExtensionContext(@NonNull BundleRecord bundleRecord, long createdMillis) {
        // The extension name depends only on the promotion's createdAt value; the bundle record
        // supplies the repository, name and version.
        var extensionName = BundlePathUtils.buildPromotionExtensionName(createdMillis);
        return BundleExtensionBaseContext.builder()
                .extension(extensionName)
                .repositoryKey(bundleRecord.getBundleRepo())
                .releaseBundleVersion(bundleRecord.getBundleVersion())
                .releaseBundleName(bundleRecord.getBundleName())
                .build();
    }
}
