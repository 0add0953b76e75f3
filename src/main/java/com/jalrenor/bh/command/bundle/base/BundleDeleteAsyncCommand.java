/*
 * Runs a bundle deletion as an @Async entry point. It re-applies the caller's thread markers from
 * the async context and delegates to the transactional delete command. On a runtime exception it
 * records the bundle as DELETION_FAILED with a public error message and logs the exception, so
 * nothing is thrown back from this void method.
 */
package com.jalrenor.bh.command.bundle.base;

import com.jalrenor.bh.async.BundleAsyncContext;
import com.jalrenor.bh.context.request.bundle.BundleVersionDeleteContext;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.util.BundleLoggingUtils;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.artifactory.async.Async;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiredArgsConstructor
public class BundleDeleteAsyncCommand {

    private static final Logger log = LoggerFactory.getLogger(BundleDeleteAsyncCommand.class);

    private final BundleDeleteTxCommand deleteTxCommand;
    private final BundleRecordService recordService;

    @Async
    public void deleteTxAsync(@NonNull final BundleAsyncContext asyncContext,
                              @NonNull final BundleVersionDeleteContext ctx,
                              final long bundleId) {
        // The markers are re-applied only while the deletion runs, and try-with-resources releases
        // them whether deleteTx returns or throws.
        try (BundleAsyncContext.BundleAsyncContextClosable ignored = asyncContext.repopulateThreadMarkers()) {
            deleteTxCommand.deleteTx(ctx, bundleId);
        } catch (RuntimeException e) {
            // deleteTx declares BundleException, but this method declares nothing, so
            // BundleException must be unchecked and its rethrow from deleteTx lands in this catch
            // too.
            String eventMessage = BundleLoggingUtils.getPublicErrorMessage(e);
            recordService.updateBundleRecordTx(bundleId, EventStatus.DELETION_FAILED, eventMessage);
            BundleLoggingUtils.logAsyncException(e, log);
        }
    }
}
