/*
 * Maps each V1 promotion status to an EventStatus and saves it against the promotion id, in a new
 * transaction per promotion. PENDING, REJECTED and UNVERIFIED are reported with an error log
 * giving status, id and creation value. They are still converted and saved like any other status.
 */
package com.jalrenor.bh.migration.migrator.m10;

import com.jalrenor.bh.migration.BundleMigrationService;
import com.jalrenor.bh.migration.BundleMigrationTx;
import com.jalrenor.bh.migration.model.record.PromotionRecordV1;
import com.jalrenor.bh.migration.model.record.PromotionStatusV1;
import com.jalrenor.bh.model.enums.status.EventStatus;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@AllArgsConstructor
public class BundlePromotionStatusMigrationTx
        implements BundleMigrationTx<PromotionRecordV1> {

    private final BundleMigrationService migrationService;


    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Override
    public void migrate(@NonNull PromotionRecordV1 promotion) {
        PromotionStatusV1 status = promotion.getStatus();
        // Don't expect any PENDING, REJECTED, or UNVERIFIED statuses
        if (status == PromotionStatusV1.PENDING ||
                status == PromotionStatusV1.REJECTED ||
                status == PromotionStatusV1.UNVERIFIED) {
            logUnexpectedPromotionStatus(promotion);
        }
        // If the status is null it passes the checks above and this call throws
        // NullPointerException, which rolls back only this promotion's own transaction.
        EventStatus eventStatus = status.toEventStatus();
        migrationService.updatePromotionStatus(promotion.getPromotionId(), eventStatus);
    }

    /**
     * The status is read from the promotion again here, so the log shows the same value that was
     * checked.
     */
    private void logUnexpectedPromotionStatus(@NonNull PromotionRecordV1 promotion) {
        log.error(
                "Unexpected status: {} during migration of promotion with ID: {}, created: {}",
                promotion.getStatus(), promotion.getPromotionId(), promotion.getCreatedAt());
    }
}
