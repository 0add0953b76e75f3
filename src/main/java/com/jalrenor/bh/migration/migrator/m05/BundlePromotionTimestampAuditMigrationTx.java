/*
 * Fills the promotion creation timestamp into the context of one promotion audit per transaction.
 * migrate looks up the promotion named by the audit's subject reference. If the audit has no
 * context it builds a full one, and otherwise it adds only the missing timestamp to the existing
 * context. It then writes the result back by audit id. Audits that already have a timestamp, or
 * whose promotion is not found, are left as they are, so a repeated run leaves them unchanged.
 */
package com.jalrenor.bh.migration.migrator.m05;

import com.jalrenor.bh.dao.record.AuditRecord;
import com.jalrenor.bh.dao.record.json.audit.AuditPromotionContext;
import com.jalrenor.bh.migration.BundleMigrationService;
import com.jalrenor.bh.migration.BundleMigrationTx;
import com.jalrenor.bh.migration.model.record.PromotionRecordV1;
import com.jalrenor.bh.util.BundleJsonUtils;

import java.util.Map;
import java.util.Objects;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
public class BundlePromotionTimestampAuditMigrationTx implements BundleMigrationTx<AuditRecord> {

    private final BundleMigrationService migrationService;

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void migrate(@NonNull AuditRecord audit) {

        // the subject reference of a promotion audit holds the promotion id
        long promotionId = Long.parseLong(audit.getSubjectReference());
        // A non-numeric reference makes parseLong throw NumberFormatException before this lookup,
        // and an empty result skips the update entirely.
        migrationService
                .getPromotionRecordV1(promotionId)
                .ifPresent(promotion -> updatePromotionAuditContext(audit, promotion));
    }

    /**
     * A null context gets both environment and timestamp. An existing context is parsed, and only
     * its missing timestamp is filled while its other fields are kept.
     */
    private void updatePromotionAuditContext(@NonNull AuditRecord audit, @NonNull PromotionRecordV1 promotion) {

        if (Objects.isNull(audit.getContext())) {
            var newContext = buildDefaultPromotionContext(promotion);
            migratePromotionAuditContext(audit, newContext);
        }
        else {
            updatePromotionAuditContextIfEmpty(audit, promotion);
        }
    }

    private void updatePromotionAuditContextIfEmpty(@NonNull AuditRecord audit, @NonNull PromotionRecordV1 promotion) {

        var context = BundleJsonUtils.convertSnakeCase(audit.getContext(), AuditPromotionContext.class);
        // The write happens only when promotionCreatedMillis is null, so an audit already migrated
        // is skipped rather than rewritten.
        if (Objects.isNull(context.getPromotionCreatedMillis())) {
            context = setPromotionTimestampInContext(promotion, context);
            migratePromotionAuditContext(audit, context);
        }
    }

    private @NonNull AuditRecord setContextInAudit(@NonNull AuditRecord audit,
            @NonNull AuditPromotionContext context) {

        // toBuilder yields a new AuditRecord, and the typed context is converted back into a
        // snake-case Map for storage.
        return audit.toBuilder()
                .context(BundleJsonUtils.convertSnakeCase(context, Map.class))
                .build();
    }

    private @NonNull AuditPromotionContext setPromotionTimestampInContext(@NonNull PromotionRecordV1 promotion,
            @NonNull AuditPromotionContext context) {

        return context.toBuilder()
                .promotionCreatedMillis(promotion.getCreatedAt())
                .build();
    }

    private @NonNull AuditPromotionContext buildDefaultPromotionContext(@NonNull PromotionRecordV1 promotion) {

        return AuditPromotionContext.builder()
                .promotionCreatedMillis(promotion.getCreatedAt())
                .environment(promotion.getEnvironment())
                .build();
    }

    private void migratePromotionAuditContext(@NonNull AuditRecord audit, @NonNull AuditPromotionContext newContext) {

        // This reassigns only the local parameter, so the caller's AuditRecord object is
        // unchanged, and the new context reaches storage only through the update call below.
        audit = setContextInAudit(audit, newContext);

        migrationService.updateAuditWithLegacyContext(audit.getAuditId(), audit.getContext());
    }
}
