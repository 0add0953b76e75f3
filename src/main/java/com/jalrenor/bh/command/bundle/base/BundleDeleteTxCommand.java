/*
 * Deletes one bundle version and the data tied to it, inside a method marked @Transactional. The
 * order is promotions, then the stored version, then the bundle record, and after that the
 * deletion event is published and success metrics are reported. The bundle's origin is read before
 * anything is removed so metrics can still carry it. A BundleNotFoundException is logged and ends
 * the call quietly. Any other BundleException logs a failed metric and is rethrown.
 */
package com.jalrenor.bh.command.bundle.base;

import com.jalrenor.bh.acl.error.BundleNotFoundException;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.command.promotion.base.BundleDeletePromotionTxCommand;
import com.jalrenor.bh.context.request.bundle.BundleVersionDeleteContext;
import com.jalrenor.bh.context.request.promotion.PromotionDeleteContext;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.dao.record.PromotionRecord;
import com.jalrenor.bh.metrics.BundleMetricsRegistry;
import com.jalrenor.bh.metrics.backoffice.BundleBackofficeMetricLogger;
import com.jalrenor.bh.model.enums.bundle.BundleOrigin;
import com.jalrenor.bh.service.BundleDeletionService;
import com.jalrenor.bh.service.dao.BundlePromotionRecordService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.service.webhook.BundleEventPublisherService;

import java.util.List;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
public class BundleDeleteTxCommand {

    private static final Logger log = LoggerFactory.getLogger(BundleDeleteTxCommand.class);

    private final BundleDeletePromotionTxCommand deletePromotionTxCommand;
    private final BundleRecordService bundleRecordService;
    private final BundleDeletionService bundleDeletionService;
    private final BundleEventPublisherService bundleEventPublisherService;
    private final BundleMetricsRegistry bundleMetricsRegistry;
    private final BundlePromotionRecordService bundlePromotionRecordService;
    private final BundleBackofficeMetricLogger metricLogger;


    /**
     * Delete bundle and all of related records
     *
     * @param ctx      bundle deletion context
     * @param bundleId the bundle id
     */
    @Transactional
    public void deleteTx(@NonNull final BundleVersionDeleteContext ctx,
                         final long bundleId) throws BundleException {

        // The start time is used only on the success path, where reportBundleDeleted measures the
        // duration from it.
        final long started = System.nanoTime();

        // Handle deletion errors based on bundle existence
        try {
            // Get origin for metrics
            BundleOrigin origin = bundleRecordService.getBundleRecordOptional(bundleId)
                    .map(BundleRecord::getOrigin)
                    .orElse(null);

            // Advanced data
            deleteBundlePromotions(ctx);
            // Runs after promotions are removed and before the bundle record is deleted. The
            // origin was looked up earlier because the record is gone after the next step, and
            // that lookup yields null if the record was already missing.
            bundleDeletionService.deleteBundleVersion(ctx);

            // Basic data
            bundleRecordService.deleteBundleRecord(ctx);
            // The event is published only after every data deletion above has returned without
            // throwing.
            bundleEventPublisherService.publishBundleDeletedEvent(ctx);

            // Metrics: Bundle deletion metrics at single location
            bundleMetricsRegistry.reportBundleDeleted(started, ctx, origin);
            // The success metric comes last, so a BundleException from any earlier step reaches
            // the handler below and logs the failed metric instead.
            metricLogger.logDeletionMetrics(ctx, bundleId, "success");

        } catch (BundleNotFoundException e) {
            // A missing bundle ends the call without an exception, an event or any deletion
            // metric.
            log.info("Bundle not found during deletion: {}", e.getMessage());
        } catch (BundleException e) {
            // Log metrics in error case only
            metricLogger.logDeletionMetrics(ctx, bundleId, "failed");
            // Rethrown after the failed metric. The async wrapper catches it as a RuntimeException
            // and marks the bundle DELETION_FAILED.
            throw e;
        }
    }

    /**
     * Take all of existing promotions with this bundle and delete it
     */
    private void deleteBundlePromotions(@NonNull final BundleVersionDeleteContext ctx) {
        // Each promotion gets its own delete context built from its creation time. It is then
        // deleted through the promotion command, and an empty list makes this loop a no-op.
        List<PromotionRecord> promotionRecords = bundlePromotionRecordService.getPromotionRecords(ctx);
        for (PromotionRecord promotionRecord : promotionRecords) {
            PromotionDeleteContext ctxPromotion = ctx.toPromotionDeleteContext(promotionRecord.getCreatedAt());
            deletePromotionTxCommand.deleteTx(ctxPromotion, promotionRecord);
        }
    }
}
