/*
 * Runs the transactional promotion delete on an async thread, first restoring the caller's thread
 * markers from the async context inside try-with-resources. A runtime failure is not rethrown: the
 * promotion record is set to DELETION_FAILED with the public error message, keeping its original
 * promotion type, and the exception is logged.
 */
package com.jalrenor.bh.command.promotion.base;

import com.jalrenor.bh.async.BundleAsyncContext;
import com.jalrenor.bh.context.request.promotion.PromotionDeleteContext;
import com.jalrenor.bh.dao.record.PromotionRecord;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.service.dao.BundlePromotionRecordService;
import com.jalrenor.bh.util.BundleLoggingUtils;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.artifactory.async.Async;

@RequiredArgsConstructor
@Slf4j
public class BundleDeletePromotionAsyncCommand {
    private final BundleDeletePromotionTxCommand bundleDeletePromotionTxCommand;
    private final BundlePromotionRecordService bundlePromotionRecordService;

    @Async
    public void deleteTxAsync(@NonNull BundleAsyncContext asyncContext, @NonNull PromotionDeleteContext ctx,
                              @NonNull PromotionRecord promotionRecord) {
        try (BundleAsyncContext.BundleAsyncContextClosable closable = asyncContext.repopulateThreadMarkers()) {
            bundleDeletePromotionTxCommand.deleteTx(ctx, promotionRecord);
        } catch (RuntimeException e) {
            String eventMessage = BundleLoggingUtils.getPublicErrorMessage(e);
            bundlePromotionRecordService.updatePromotionStatusTx(promotionRecord.getPromotionId(), EventStatus.DELETION_FAILED,
                    eventMessage, promotionRecord.getType());
            BundleLoggingUtils.logAsyncException(e, log);
        }
    }
}
