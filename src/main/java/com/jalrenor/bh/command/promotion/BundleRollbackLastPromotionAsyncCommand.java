/*
 * Runs the promotion rollback transaction through an @Async method after restoring the caller's
 * thread markers captured in a BundleAsyncContext. The work is delegated, with its error handling,
 * to the same transaction helper the synchronous path uses, and any exception is logged before
 * being rethrown.
 */
package com.jalrenor.bh.command.promotion;

import com.jalrenor.bh.async.BundleAsyncContext;
import com.jalrenor.bh.context.request.promotion.PromotionRollbackContext;
import com.jalrenor.bh.dao.record.PromotionRecord;
import com.jalrenor.bh.dao.record.json.audit.AuditPromotionContext;
import com.jalrenor.bh.resource.model.request.promotion.CreateRollbackPromotionRequest;
import com.jalrenor.bh.util.BundleLoggingUtils;
import com.jalrenor.bh.util.BundleTransactionUtils;

import java.util.List;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.artifactory.async.Async;

/**
 * Async command to rollback a promotion for a given Release Bundle.
 */
@Slf4j
@RequiredArgsConstructor
public class BundleRollbackLastPromotionAsyncCommand {

    private final BundleRollbackLastPromotionTxCommand rollbackLastPromotionTxCommand;

    /**
     * Rolls back the latest promotion of a given Release Bundle asynchronously, with the thread markers
     * of the calling context repopulated.
     */
    @Async
    public void rollback(@NonNull BundleAsyncContext asyncContext, @NonNull PromotionRollbackContext ctx,
                         @NonNull AuditPromotionContext auditContext, @NonNull PromotionRecord latestPromotion,
                         @NonNull List<PromotionRecord> previousPromotions, @NonNull CreateRollbackPromotionRequest request) {
        // try-with-resources closes the closable whether the rollback finishes or throws.
        try (BundleAsyncContext.BundleAsyncContextClosable closable = asyncContext.repopulateThreadMarkers()) {
            BundleTransactionUtils.executeRollbackPromotionTxWithErrorHandling(rollbackLastPromotionTxCommand, ctx, auditContext, latestPromotion, previousPromotions, request);
        } catch (Exception e) {
            BundleLoggingUtils.logAsyncException(e, log);
            throw e;
        }
    }
}
