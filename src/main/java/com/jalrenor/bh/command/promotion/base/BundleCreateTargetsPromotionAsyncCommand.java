/*
 * Runs the targets promotion on an async thread: it restores the thread markers carried by the
 * async context, delegates to the transactional targets command, and logs any runtime exception
 * instead of letting it leave the async call.
 */
package com.jalrenor.bh.command.promotion.base;

import com.jalrenor.bh.async.BundleAsyncContext;
import com.jalrenor.bh.context.request.promotion.PromotionCreateContext;
import com.jalrenor.bh.model.manifest.BundleManifest;
import com.jalrenor.bh.resource.model.request.distribution.BundleCloseTransactionRequest;
import com.jalrenor.bh.util.BundleLoggingUtils;

import jakarta.annotation.Nullable;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.artifactory.async.Async;

@Slf4j
@AllArgsConstructor
public class BundleCreateTargetsPromotionAsyncCommand {

    /**
     * Package-private and not final; it is set only through the Lombok all-args constructor.
     */
    BundleCreateTargetsPromotionTxCommand bundleCreateTargetsPromotionTxCommand;

    @Async
    public void createTargetsTx(
            @NonNull BundleAsyncContext asyncContext,
            @NonNull PromotionCreateContext ctx,
            @NonNull String environment,
            @NonNull BundleManifest manifest,
            @NonNull Map<String, Map<String, String>> mapping,
            long promotionId,
            long bundleId,
            @Nullable BundleCloseTransactionRequest closeRequest) {
        // The closable returned by repopulateThreadMarkers is closed when the delegated call ends,
        // whether it returns or throws.
        try (BundleAsyncContext.BundleAsyncContextClosable ignored =
                     asyncContext.repopulateThreadMarkers()) {
            bundleCreateTargetsPromotionTxCommand.createTargetsTx(
                    ctx, environment, manifest, mapping, promotionId,bundleId ,closeRequest);
        } catch (RuntimeException e) {
            // Only runtime exceptions are caught; they are logged and swallowed, so the async
            // caller never receives them.
            BundleLoggingUtils.logAsyncException(e, log);
        }
    }
}
