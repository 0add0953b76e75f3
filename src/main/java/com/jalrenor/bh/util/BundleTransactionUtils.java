/*
 * Runs one step of a bundle or promotion transaction through its command and, if that step throws
 * a RuntimeException, passes the same inputs and the exception to the command's matching failure
 * handler before rethrowing the original exception to the caller. Each method is stateless and
 * covers one command type: bundle create, update and finalize, promotion create and promotion
 * rollback. Only the update method returns a value, the command's Result. Two paths skip the
 * handler and simply rethrow: a BundleUpdateLockException during update, and any failure during a
 * promotion whose context marks it as a rollback.
 */
package com.jalrenor.bh.util;

import com.jalrenor.bh.acl.error.BundleUpdateLockException;
import com.jalrenor.bh.command.bundle.create.BundleCreateTxCommand;
import com.jalrenor.bh.command.bundle.create.BundleFinalizeTxCommand;
import com.jalrenor.bh.command.bundle.create.BundleUpdateTxCommand;
import com.jalrenor.bh.command.promotion.BundleRollbackLastPromotionTxCommand;
import com.jalrenor.bh.command.promotion.base.BundleCreatePromotionTxCommand;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.context.request.promotion.PromotionCreateContext;
import com.jalrenor.bh.context.request.promotion.PromotionRollbackContext;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.dao.record.PromotionRecord;
import com.jalrenor.bh.dao.record.json.audit.AuditPromotionContext;
import com.jalrenor.bh.model.manifest.BundleManifest;
import com.jalrenor.bh.resource.model.request.bundle.InternalCreateBundleRequest;
import com.jalrenor.bh.resource.model.request.bundle.InternalUpdateBundleRequest;
import com.jalrenor.bh.resource.model.request.promotion.CreatePromotionRequest;
import com.jalrenor.bh.resource.model.request.promotion.CreateRollbackPromotionRequest;
import com.jalrenor.bh.service.xray.BundleSecurityStatus;

import java.util.List;
import java.util.Map;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

@UtilityClass
public class BundleTransactionUtils {

    public static void executeCreateTxWithErrorHandling(
            @NonNull BundleCreateTxCommand txCommand,
            @NonNull BundleVersionCreateContext ctx,
            @NonNull InternalCreateBundleRequest request,
            @NonNull Long bundleId) {
        try {
            txCommand.createTx(ctx, request, bundleId);
        } catch (RuntimeException e) {
            txCommand.handleCreateTxFailure(ctx, request, bundleId, e);
            // Rethrowing after the handler keeps the failure visible to the caller; if the handler
            // itself throws, that exception propagates instead and the original is lost.
            throw e;
        }
    }

    @NonNull
    public static BundleUpdateTxCommand.Result executeUpdateTxWithErrorHandling(
            @NonNull BundleUpdateTxCommand txCommand,
            @NonNull BundleVersionCreateContext ctx,
            @NonNull InternalUpdateBundleRequest request,
            @NonNull Long bundleId) {
        try {
            return txCommand.updateTx(ctx, request, bundleId);
        } catch (BundleUpdateLockException e) {
            throw e;
        } catch (RuntimeException e) {
            txCommand.handleUpdateTxFailure(ctx, request, bundleId, e);
            throw e;
        }
    }

    public static void executeFinalizeTxWithErrorHandling(
            @NonNull BundleFinalizeTxCommand txCommand,
            @NonNull BundleVersionCreateContext ctx,
            @NonNull Long bundleId) {
        try {
            txCommand.finalizeTx(ctx, bundleId);
        } catch (RuntimeException e) {
            txCommand.handleFinalizeTxFailure(ctx, bundleId, e);
            throw e;
        }
    }

    public static void executeCreatePromotionTxWithErrorHandling(
            @NonNull BundleCreatePromotionTxCommand txCommand,
            @NonNull PromotionCreateContext ctx,
            @NonNull CreatePromotionRequest request,
            @NonNull String createdBy,
            @NonNull Long promotionId,
            @NonNull BundleRecord bundleRecord,
            @NonNull BundleManifest manifest,
            @NonNull Map<String, List<String>> envRepos,
            @NonNull BundleSecurityStatus securityStatus) {
        try {
            // Only the manifest's artifacts reach the command; the rest of the manifest is not
            // used here.
            txCommand.createTx(
                    ctx, request, bundleRecord, manifest.getArtifacts(),
                    envRepos, promotionId, createdBy, securityStatus
            );
        } catch (RuntimeException e) {
            // When the promotion is a rollback, the handler is skipped, but the exception is still
            // rethrown below.
            if (!ctx.isRollbackPromotion()) {
                txCommand.handleCreateTxFailure(
                        ctx, request, bundleRecord, envRepos,
                        promotionId, securityStatus, e
                );
            }
            throw e;
        }
    }

    public static void executeRollbackPromotionTxWithErrorHandling(
            @NonNull BundleRollbackLastPromotionTxCommand txCommand,
            @NonNull PromotionRollbackContext ctx,
            @NonNull AuditPromotionContext auditContext,
            @NonNull PromotionRecord latestPromotion,
            @NonNull List<PromotionRecord> previousPromotions,
            @NonNull CreateRollbackPromotionRequest request) {
        try {
            txCommand.rollbackTx(
                    ctx, auditContext, latestPromotion, previousPromotions, request
            );
        } catch (RuntimeException e) {
            // Unlike the other handlers, this one receives only the audit context, the latest
            // promotion and the exception, not the request or the previous promotions.
            txCommand.handleRollbackTxFailure(auditContext, latestPromotion, e);
            throw e;
        }
    }

}
