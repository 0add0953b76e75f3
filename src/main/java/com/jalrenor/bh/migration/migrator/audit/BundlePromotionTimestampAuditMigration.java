/*
 * Backfills promotionCreatedMillis into the context of PROMOTION audit rows that still hold the
 * older string context. Each row's subject reference is parsed as a promotion id. Rows whose
 * promotion can no longer be found are skipped. For the rest, the context is converted to
 * AuditPromotionContext, gets the promotion's creation time if that is missing, and is turned back
 * into a snake_case map. BundlePromotionTimestampAuditMigrationTx then writes it in its own
 * transaction, even when nothing was missing.
 */
package com.jalrenor.bh.migration.migrator.audit;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.dao.record.AuditRecord;
import com.jalrenor.bh.dao.record.PromotionRecord;
import com.jalrenor.bh.dao.record.json.audit.AuditPromotionContext;
import com.jalrenor.bh.migration.BundleMigration;
import com.jalrenor.bh.migration.BundleMigrationConfig;
import com.jalrenor.bh.service.dao.BundlePromotionRecordService;
import com.jalrenor.bh.util.BundleJsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import lombok.NonNull;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import static com.jalrenor.bh.acl.error.factory.BundleExceptionFactory.buildInternalServerException;
import static com.jalrenor.bh.model.enums.type.AuditSubjectType.PROMOTION;
import static com.jalrenor.bh.util.BundleJsonUtils.convertSnakeCase;
import static lombok.AccessLevel.PRIVATE;

@FieldDefaults(makeFinal = true, level = PRIVATE)
@Slf4j
public class BundlePromotionTimestampAuditMigration extends BundleMigration {

    BundlePromotionRecordService promotionRecordService;

    BundlePromotionTimestampAuditMigrationTx bundlePromotionTimestampAuditMigrationTx;

    BundleArtifactoryConsumerBridge bridgeToArtifactory;

    public BundlePromotionTimestampAuditMigration(
        @NonNull BundleMigrationConfig bundleMigrationConfig,
        @NonNull BundlePromotionRecordService promotionRecordService,
        @NonNull BundlePromotionTimestampAuditMigrationTx bundlePromotionTimestampAuditMigrationTx,
        @NonNull BundleArtifactoryConsumerBridge bridgeToArtifactory
    ) {
        super(bundleMigrationConfig);
        this.promotionRecordService = promotionRecordService;
        this.bundlePromotionTimestampAuditMigrationTx = bundlePromotionTimestampAuditMigrationTx;
        this.bridgeToArtifactory = bridgeToArtifactory;
    }

    @Override
    public void migrate() {
        try {
            List<AuditRecord> auditRecords = BundleAuditRecordDaoUtilsDeprecated.getAuditRecordsOldContext(
                bridgeToArtifactory.getJdbcHelper(),
                PROMOTION
            );
            // BundleException must be unchecked for this method reference to compile. The first
            // failing row stops the loop, and rows already rewritten stay committed.
            auditRecords.forEach(this::updatePromotionAuditContextIfNeeded);
        } catch (BundleException e) {
            throw buildInternalServerException(e, "Failed to finish Release Bundle promotion timestamp audit migration");
        }
    }

    private void updatePromotionAuditContextIfNeeded(@NonNull AuditRecord auditRecord) throws BundleException {
        String subjectReference = auditRecord.getSubjectReference();
        // Long.parseLong throws NumberFormatException for a null or non-numeric reference. That
        // exception is not a BundleException, so it leaves migrate() without the internal-server
        // wrapping.
        long promotionId = Long.parseLong(subjectReference);
        // An audit row whose promotion no longer exists is left untouched.
        promotionRecordService.getPromotionRecordOptional(promotionId)
            .ifPresent(promotionRecord -> updatePromotionAuditContextIfNeeded(auditRecord, promotionRecord));
    }

    private void updatePromotionAuditContextIfNeeded(@NonNull AuditRecord auditRecord, @NonNull PromotionRecord promotionRecord) {
        // A stored context takes priority. Only a row with no context gets one built from the
        // promotion, and convertValue maps whichever is used onto AuditPromotionContext.
        var promotionContext = BundleJsonUtils.JSON_MAPPER_SNAKE_CASE.convertValue(
            auditRecord.getContext() != null ? auditRecord.getContext() : buildPromotionContext(promotionRecord),
            AuditPromotionContext.class
        );
        // For example, a context holding only an environment gets promotionCreatedMillis set to
        // the promotion's createdAt. A context that already has the value keeps it unchanged.
        if (Objects.isNull(promotionContext.getPromotionCreatedMillis())) {
            promotionContext = promotionContext.toBuilder()
                .promotionCreatedMillis(promotionRecord.getCreatedAt())
                .build();
        }
        // The parameter is replaced with a copy whose context is the converted HashMap. All other
        // fields of the audit record stay the same.
        auditRecord = auditRecord.toBuilder()
            .context(convertSnakeCase(promotionContext, HashMap.class))
            .build();
        // Each row is written in its own transaction through a separate bean.
        bundlePromotionTimestampAuditMigrationTx.migrate(auditRecord);
    }

    @NonNull
    private AuditPromotionContext buildPromotionContext(@NonNull PromotionRecord promotionRecord) {
        // This is used only when the audit row has no stored context at all.
        return AuditPromotionContext.builder()
            .promotionCreatedMillis(promotionRecord.getCreatedAt())
            .environment(promotionRecord.getEnvironment())
            .build();
    }
}
