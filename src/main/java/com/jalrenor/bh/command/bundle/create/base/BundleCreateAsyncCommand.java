package com.jalrenor.bh.command.bundle.create.base;

import com.jalrenor.bh.async.BundleAsyncContext;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.resource.model.request.bundle.InternalCreateBundleRequest;
import com.jalrenor.bh.service.xray.BundleXrayService;
import com.jalrenor.bh.util.BundleLoggingUtils;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.artifactory.async.Async;

/**
 * Runs the creation transaction off the calling thread. The caller gets no result from it;
 * failures surface only through logging and whatever the transaction command itself records.
 */
@Slf4j
@RequiredArgsConstructor
public class BundleCreateAsyncCommand {

    // Dependencies
    private final BundleCreateTxCommand bundleCreateTxCommand;
    private final BundleXrayService bundleXrayService;

    /**
     * Asynchronous execution of the Release Bundle creation transaction,
     * followed by indexing of the created bundle.
     * <p>
     * The thread markers of the calling thread are restored from the asynchronous
     * context for the duration of the execution. Runtime failures are logged and
     * not rethrown.
     *
     * @param asyncContext           The Release Bundle asynchronous context for the creation operation
     * @param ctx                    The Release Bundle version creation context
     * @param request                The Release Bundle creation internal request
     * @param bundleId               The Release Bundle record ID
     */
    @Async
    public void createTxAsync(@NonNull BundleAsyncContext asyncContext,
                              @NonNull BundleVersionCreateContext ctx,
                              @NonNull InternalCreateBundleRequest request,
                              @NonNull Long bundleId) {
        // The markers stay in place for both calls and are closed before the catch runs. Indexing
        // happens only if creation returns normally. Catching RuntimeException also covers
        // BundleException, which is unchecked because createTx declares it and this method does
        // not.
        try (BundleAsyncContext.BundleAsyncContextClosable ignored = asyncContext.repopulateThreadMarkers()) {
            // Execute creation
            bundleCreateTxCommand.createTx(ctx, request, bundleId);

            // Index the bundle upon successful creation
            bundleXrayService.indexBundle(ctx, bundleId);
        } catch (RuntimeException e) {
            // Log relevant error message on failure
            BundleLoggingUtils.logAsyncException(e, log);
        }
    }
}
