/*
 * Runs the update transaction from an @Async entry point. It restores the caller's thread markers
 * from the BundleAsyncContext for the length of the call and delegates to BundleTransactionUtils
 * with the update transaction command. Any RuntimeException is logged rather than rethrown.
 */
package com.jalrenor.bh.command.bundle.create;

import com.jalrenor.bh.async.BundleAsyncContext;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.resource.model.request.bundle.InternalUpdateBundleRequest;
import com.jalrenor.bh.util.BundleLoggingUtils;
import com.jalrenor.bh.util.BundleTransactionUtils;

import java.beans.ConstructorProperties;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.artifactory.async.Async;

@Slf4j
@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties({"bundleUpdateTxCommand"}))
public class BundleUpdateAsyncCommand {

    private final BundleUpdateTxCommand bundleUpdateTxCommand;

    @Async
    public void updateTxAsync(@NonNull BundleAsyncContext asyncContext, @NonNull BundleVersionCreateContext ctx,
                              @NonNull InternalUpdateBundleRequest request, @NonNull Long bundleId) {
        // Try-with-resources closes the repopulated markers when the work ends, whether it returns
        // or throws.
        try (var ignore = asyncContext.repopulateThreadMarkers()) {
            BundleTransactionUtils.executeUpdateTxWithErrorHandling(bundleUpdateTxCommand, ctx, request, bundleId);
        } catch (RuntimeException e) {
            // Nothing propagates to the caller, which has already moved on without a result.
            BundleLoggingUtils.logAsyncException(e, log);
        }
    }
}
