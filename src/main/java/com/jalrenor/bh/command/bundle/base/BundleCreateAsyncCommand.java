package com.jalrenor.bh.command.bundle.base;

import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.resource.model.request.bundle.CreateBundleRequest;
import com.jalrenor.bh.util.BundleLoggingUtils;

import java.beans.ConstructorProperties;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Async;

/**
 * Command for async transactional creation of Release Bundles.
 */
@Slf4j
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties({"bundleCreateTxCommand"}))
public class BundleCreateAsyncCommand {
    // createTx is called on this separate injected bean, so its @Transactional boundary is entered
    // on the async thread rather than bypassed.
    BundleCreateTxCommand bundleCreateTxCommand;

    /**
     * Create Bundle asynchronously; runtime errors are logged instead of being propagated.
     *
     * @param ctx                Bundle Version Create Context.
     * @param request            Create Bundle request.
     * @param collector          Source collector.
     * @param baseUrl            Artifactory base URL.
     * @param bundleId           Bundle ID.
     */
    @Async
    public void createTxAsync(@NonNull BundleVersionCreateContext ctx, @NonNull CreateBundleRequest<?> request,
                              @NonNull BundleSourceItemsCollector collector, @NonNull String baseUrl,
                              @NonNull Long bundleId) {
        // Try to create Bundle
        try {
            bundleCreateTxCommand.createTx(ctx, request, collector, baseUrl, bundleId);
        } catch (RuntimeException e) {
            // createTx has already set FAILED and published the failed event before rethrowing. A
            // void @Async method has no caller to receive the exception, so it is only logged.
            BundleLoggingUtils.logAsyncException(e, log);
        }
    }
}
