/*
 * Runs bundle creation on another thread by way of the @Async method, then indexes the new bundle
 * unless it is a draft. The caller captures a BundleAsyncContext on its own thread and passes it
 * in. The method restores that context's thread markers for the length of the work.
 */
package com.jalrenor.bh.command.bundle.create;

import com.jalrenor.bh.async.BundleAsyncContext;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.resource.model.request.bundle.InternalCreateBundleRequest;
import com.jalrenor.bh.service.xray.BundleXrayService;
import com.jalrenor.bh.util.BundleLoggingUtils;
import com.jalrenor.bh.util.BundleTransactionUtils;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.artifactory.async.Async;

/**
 * Handles asynchronous bundle pack transaction processing.
 */
@Slf4j
@AllArgsConstructor(onConstructor_ = {@ConstructorProperties({"bundleCreateTxCommand", "bundleXrayService"})})
public class BundleCreateAsyncCommand {

    private final BundleCreateTxCommand bundleCreateTxCommand;
    private final BundleXrayService bundleXrayService;

    @Async
    public void createTxAsync(@NonNull BundleAsyncContext asyncContext,
                              @NonNull BundleVersionCreateContext ctx,
                              @NonNull InternalCreateBundleRequest request,
                              @NonNull Long bundleId) {
        // Try-with-resources closes the restored markers even when the transaction or the indexing
        // throws, so they do not remain on the thread after this call.
        try (BundleAsyncContext.BundleAsyncContextClosable closable = asyncContext.repopulateThreadMarkers()) {
            BundleTransactionUtils.executeCreateTxWithErrorHandling(
                    bundleCreateTxCommand,
                    ctx,
                    request,
                    bundleId);
            // Indexing runs only if the transaction call returned normally. A thrown exception
            // skips it and goes straight to the catch.
            if (!ctx.isDraft()) {
                bundleXrayService.indexBundle(ctx, bundleId);
            }
        } catch (RuntimeException e) {
            // Exceptions in the async thread are logged rather than propagated
            BundleLoggingUtils.logAsyncException(e, log);
        }
    }

}
