/*
 * Writes the audit entry for one deprecated promotion record. The entry carries the promotion and
 * bundle ids, the creator and creation time, the status converted by the record's toEventStatus,
 * and a context built from the environment and creation time. Every migrated promotion is audited
 * as an ENVIRONMENT promotion.
 */
package com.jalrenor.bh.migration.migrator.audit;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.dao.record.json.audit.AuditPromotionContext;
import com.jalrenor.bh.migration.model.PromotionRecordDeprecated;
import com.jalrenor.bh.model.enums.type.PromotionType;
import com.jalrenor.bh.service.dao.BundlePromotionRecordService;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@AllArgsConstructor
public class BundlePromotionAuditMigrationTx {

    BundlePromotionRecordService bundlePromotionRecordService;

    /**
     * REQUIRES_NEW commits each promotion's audit entry on its own, so a later failure does not
     * undo entries already written.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void migrate(@NonNull PromotionRecordDeprecated record) throws BundleException {
        bundlePromotionRecordService.auditPromotion(
            record.getPromotionId(),
            record.getBundleId(),
            buildPromotionContext(record),
            record.getStatus().toEventStatus(),
            record.getCreatedBy(),
            record.getCreatedAt(),
            PromotionType.ENVIRONMENT
        );
    }

    @NonNull
    private AuditPromotionContext buildPromotionContext(@NonNull PromotionRecordDeprecated record) {
        // The context keeps the promotion's creation time as promotionCreatedMillis, alongside its
        // environment.
        return AuditPromotionContext.builder()
            .environment(record.getEnvironment())
            .promotionCreatedMillis(record.getCreatedAt())
            .build();
    }
}
