/*
 * Writes one PROMOTION audit for each promotion record in a fresh transaction. Unlike the bundle
 * creation audit, the subject reference is the promotion id rather than the bundle id, and a JSON
 * context is attached. buildPromotionContext copies the environment and creation time, and
 * writeJsonSnakeCase turns that context into the string stored with the audit.
 */
package com.jalrenor.bh.migration.migrator.m04;

import static com.jalrenor.bh.model.enums.type.AuditSubjectType.PROMOTION;

import com.jalrenor.bh.dao.record.json.audit.AuditPromotionContext;
import com.jalrenor.bh.migration.BundleMigrationService;
import com.jalrenor.bh.migration.BundleMigrationTx;
import com.jalrenor.bh.migration.model.record.PromotionRecordV1;
import com.jalrenor.bh.service.BundlePlatformService;
import com.jalrenor.bh.util.BundleJsonUtils;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
public class BundlePromotionAuditMigrationTx implements BundleMigrationTx<PromotionRecordV1> {

    private final BundleMigrationService migrationService;
    private final BundlePlatformService platformService;

    /**
     * REQUIRES_NEW gives each record its own transaction when it is called through the Spring
     * proxy, so one failed insert does not undo audits already committed for other records.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void migrate(@NonNull PromotionRecordV1 record) {

        var promotionContext = buildPromotionContext(record);

        String contextJson = BundleJsonUtils.writeJsonSnakeCase(promotionContext);

        // insert audit record
        migrationService.createAuditWithLegacyContext(
                record.getBundleId(),
                record.getStatus()
                        .toEventStatus(),
                PROMOTION,
                Long.toString(record.getPromotionId()),
                platformService.getServiceId(),
                record.getCreatedBy(),
                record.getCreatedAt(),
                contextJson);
    }

    /**
     * The same createdAt value goes into both the audit timestamp and promotionCreatedMillis. For
     * example, a promotion with createdAt 1700000000000 yields an audit at that time whose context
     * also carries 1700000000000.
     */
    private @NonNull AuditPromotionContext buildPromotionContext(@NonNull PromotionRecordV1 record) {

        return AuditPromotionContext.builder()
                .environment(record.getEnvironment())
                .promotionCreatedMillis(record.getCreatedAt())
                .build();
    }
}
