/*
 * Creates a promotion on a worker thread. It restores the thread markers captured in the async
 * context, asks the Xray command for the security status of the target stage, and then hands every
 * input, including that status, to a helper that runs the create-promotion transaction with its
 * error handling.
 */
package com.jalrenor.bh.command.promotion.base;

import com.jalrenor.bh.async.BundleAsyncContext;
import com.jalrenor.bh.context.request.promotion.PromotionCreateContext;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.model.manifest.BundleManifest;
import com.jalrenor.bh.resource.model.request.promotion.CreatePromotionRequest;
import com.jalrenor.bh.service.xray.BundleSecurityStatus;
import com.jalrenor.bh.util.BundleLoggingUtils;
import com.jalrenor.bh.util.BundleTransactionUtils;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Map;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.artifactory.async.Async;

@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties({"bundleCreatePromotionTxCommand", "bundlePromotionXrayCommand"}))
@Slf4j
public class BundleCreatePromotionAsyncCommand {

    // Runs the create-promotion transaction through the BundleTransactionUtils helper.
    private final BundleCreatePromotionTxCommand bundleCreatePromotionTxCommand;
    // Supplies the security status that the transaction needs.
    private final BundlePromotionXrayCommand bundlePromotionXrayCommand;

    @Async
    public void createTxAsync(@NonNull BundleAsyncContext asyncContext,
                              @NonNull PromotionCreateContext ctx,
                              @NonNull CreatePromotionRequest request,
                              @NonNull BundleRecord bundleRecord,
                              @NonNull BundleManifest manifest,
                              @NonNull Map<String, List<String>> stageRepos,
                              @NonNull Long promotionId,
                              @NonNull String createdBy,
                              boolean isUserWaiting) {
        // try-with-resources closes the marker scope when the call ends, on success or failure, so
        // the restored markers do not outlive this task.
        try (BundleAsyncContext.BundleAsyncContextClosable ignored = asyncContext.repopulateThreadMarkers()) {
            // The status is fetched before the transaction starts; isUserWaiting and promotionId
            // are passed through unchanged.
            BundleSecurityStatus securityStatus = bundlePromotionXrayCommand.getSecurityStatus(bundleRecord, ctx, request.getStage(), stageRepos, promotionId, isUserWaiting);
            // Only RuntimeException is caught below, so the helper's error handling decides what
            // happens to failures inside the transaction.
            BundleTransactionUtils.executeCreatePromotionTxWithErrorHandling(bundleCreatePromotionTxCommand, ctx, request, createdBy, promotionId, bundleRecord, manifest, stageRepos, securityStatus);
        } catch (RuntimeException e) {
            // Async failures are logged rather than rethrown
            BundleLoggingUtils.logAsyncException(e, log);
        }
    }

}
