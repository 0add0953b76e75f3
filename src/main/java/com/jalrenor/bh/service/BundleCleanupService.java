/*
 * Deletes stale bundle and promotion records on a schedule, using a cutoff derived from the
 * configured cleanup period in minutes. The public entry point computes the cutoff, then runs
 * three passes in a fixed order: promotion records from getFailedPromotionRecords, bundle records
 * from getFailedBundleRecords, and finally bundles linked to promotion records from
 * getNonCompletedTargetPromotionRecords. Each pass turns a record into a delete context of bundle
 * name, version and repository key, then hands it to a transactional delete command.
 */
package com.jalrenor.bh.service;

import com.google.common.annotations.VisibleForTesting;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.command.bundle.base.BundleDeleteTxCommand;
import com.jalrenor.bh.command.promotion.base.BundleDeletePromotionTxCommand;
import com.jalrenor.bh.context.request.bundle.BundleVersionDeleteContext;
import com.jalrenor.bh.context.request.promotion.PromotionDeleteContext;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.dao.record.PromotionRecord;
import com.jalrenor.bh.service.dao.BundlePromotionRecordService;
import com.jalrenor.bh.service.dao.BundleRecordService;

import java.time.Instant;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public class BundleCleanupService {

    private final BundleRecordService bundleRecordService;
    private final BundlePromotionRecordService bundlePromotionRecordService;
    private final BundleSysConfigService bundleSysConfigService;
    private final BundleDeletePromotionTxCommand bundleDeletePromotionTxCommand;
    private final BundleDeleteTxCommand bundleDeleteTxCommand;

    public void cleanBundleRecords() {
        log.info("Starting scheduled bundle records cleanup");
        try {
            long cleanupAfterPeriodMin = bundleSysConfigService.getCleanupAfterPeriodMin();
            // Minutes become milliseconds before subtraction; with a period of 30 the cutoff is
            // now minus 30 * 60 * 1000 = 1,800,000 ms.
            long beforeEpochMillis = Instant.now().toEpochMilli() - cleanupAfterPeriodMin * 60 * 1000L;
            cleanBundleRecords(beforeEpochMillis);
            log.info("Finished scheduled bundle records cleanup");
        } catch (BundleException e) {
            log.error("Failed to clean bundle records", e);
        }
    }

    private void cleanBundleRecords(long beforeEpochMillis) throws BundleException {
        cleanPromotions(beforeEpochMillis);
        cleanBundles(beforeEpochMillis);
        cleanTargetPromotions(beforeEpochMillis);
    }

    @VisibleForTesting
    void cleanBundles(long beforeEpochMillis) {
        // The bundle record supplies both the context fields and the id passed to deleteTx.
        List<BundleRecord> bundleRecords = bundleRecordService.getFailedBundleRecords(beforeEpochMillis);
        for (BundleRecord bundleRecord : bundleRecords) {
            BundleVersionDeleteContext bundleVersionDeleteContext = BundleVersionDeleteContext.builder()
                    .releaseBundleName(bundleRecord.getBundleName())
                    .releaseBundleVersion(bundleRecord.getBundleVersion())
                    .repositoryKey(bundleRecord.getBundleRepo())
                    .build();
            bundleDeleteTxCommand.deleteTx(bundleVersionDeleteContext, bundleRecord.getBundleId());
        }
        // The count is the number of records fetched, not a count of confirmed deletions.
        log.debug("Deleted {} outdated bundle records", bundleRecords.size());
    }

    @VisibleForTesting
    void cleanPromotions(long beforeEpochMillis) {
        List<PromotionRecord> failedBundlePromotions = bundlePromotionRecordService.getFailedPromotionRecords(beforeEpochMillis);
        for (PromotionRecord promotionRecord : failedBundlePromotions) {
            // A promotion whose bundle record is no longer found is skipped without deletion, yet
            // it is still included in the logged count.
            bundleRecordService.getBundleRecordOptional(promotionRecord.getBundleId()).ifPresent(bundleRecord -> {
                PromotionDeleteContext promotionDeleteContext = PromotionDeleteContext.builder()
                        .releaseBundleName(bundleRecord.getBundleName())
                        .releaseBundleVersion(bundleRecord.getBundleVersion())
                        .repositoryKey(bundleRecord.getBundleRepo())
                        .createdMillis(promotionRecord.getCreatedAt())
                        .build();
                bundleDeletePromotionTxCommand.deleteTx(promotionDeleteContext, promotionRecord);
            });
        }
        log.debug("Deleted {} outdated promotion records", failedBundlePromotions.size());
    }

    @VisibleForTesting
    void cleanTargetPromotions(long beforeEpochMillis) {
        // Unlike cleanPromotions, this pass deletes the whole bundle version named by the
        // promotion's bundle id, not just the promotion record.
        List<PromotionRecord> nonCompletedTargetPromotionRecords = bundlePromotionRecordService.getNonCompletedTargetPromotionRecords(beforeEpochMillis);
        for (PromotionRecord promotionRecord : nonCompletedTargetPromotionRecords) {
            // As in cleanPromotions, a missing bundle record means nothing is deleted for that
            // promotion.
            bundleRecordService.getBundleRecordOptional(promotionRecord.getBundleId()).ifPresent(bundleRecord -> {
                BundleVersionDeleteContext bundleVersionDeleteContext = BundleVersionDeleteContext.builder()
                        .releaseBundleName(bundleRecord.getBundleName())
                        .releaseBundleVersion(bundleRecord.getBundleVersion())
                        .repositoryKey(bundleRecord.getBundleRepo())
                        .build();
                log.debug("Deleting outdated target promotion record id {} for received bundle id {}",
                        promotionRecord.getPromotionId(), promotionRecord.getBundleId());
                bundleDeleteTxCommand.deleteTx(bundleVersionDeleteContext, promotionRecord.getBundleId());
            });
        }
        log.debug("Deleted {} outdated target promotion records and their related bundle records", nonCompletedTargetPromotionRecords.size());
    }
}
