/*
 * Deletes one release bundle promotion, either inline or through an async command. The context is
 * first resolved to its repository and project and checked for delete permission. A bundle that
 * has any KEEP promotion record is rejected with a bad request that points to rollback instead.
 * Otherwise the promotion record is moved to DELETING before the delete runs. If a synchronous
 * delete throws an unchecked exception, the record is left in DELETION_FAILED.
 */
package com.jalrenor.bh.command.promotion;

import com.jalrenor.bh.acl.error.BundleBadRequestException;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.async.BundleAsyncContext;
import com.jalrenor.bh.command.promotion.base.BundleDeletePromotionAsyncCommand;
import com.jalrenor.bh.command.promotion.base.BundleDeletePromotionTxCommand;
import com.jalrenor.bh.context.request.promotion.PromotionDeleteContext;
import com.jalrenor.bh.context.request.promotion.options.PromotionOperationType;
import com.jalrenor.bh.dao.record.PromotionRecord;
import com.jalrenor.bh.dao.record.json.audit.AuditPromotionContext;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;
import com.jalrenor.bh.model.enums.type.PromotionType;
import com.jalrenor.bh.service.BundleAuditService;
import com.jalrenor.bh.service.dao.BundlePromotionRecordService;
import com.jalrenor.bh.util.BundleLoggingUtils;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.NonNull;

@AllArgsConstructor(onConstructor_ = @ConstructorProperties(
        {"deletePromotionAsyncCommand", "deletePromotionTxCommand", "auditService", "promotionRecordService",
                "permissionValidator"}))
public class BundleDeletePromotionCommand {

    private final BundleDeletePromotionAsyncCommand deletePromotionAsyncCommand;
    private final BundleDeletePromotionTxCommand deletePromotionTxCommand;
    private final BundleAuditService auditService;
    private final BundlePromotionRecordService promotionRecordService;
    private final BundlePermissionValidatorFactory permissionValidator;

    // The record is set to DELETING before either delete path starts. Once that is done, a second
    // delete request for the same promotion falls into the conflict branch of
    // updateBundlePromotionStatus instead of running the delete again.
    public void delete(@NonNull PromotionDeleteContext ctx) throws BundleException {
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);
        permissionValidator.get().validateBundleDeletePermitted(ctx);
        // This check runs before any status change, so a request rejected here leaves the
        // promotion record untouched.
        if (!promotionRecordService.getPromotionRecords(ctx, PromotionOperationType.KEEP).isEmpty()) {
            throw new BundleBadRequestException("Use rollback for Release Bundles having 'no-op' promotion(s)");
        } else {
            PromotionRecord promotionRecord = updateBundlePromotionStatus(ctx);
            if (ctx.isAsync()) {
                // The DELETION_FAILED handling below covers only the synchronous path; the async
                // command receives the record after it has already been moved to DELETING.
                deletePromotionAsyncCommand.deleteTxAsync(BundleAsyncContext.asyncCtx(), ctx, promotionRecord);
            } else {
                try {
                    deletePromotionTxCommand.deleteTx(ctx, promotionRecord);
                } catch (RuntimeException e) {
                    String eventMessage = BundleLoggingUtils.getPublicErrorMessage(e);
                    PromotionType type = promotionRecord.getType();
                    long promotionId = promotionRecord.getPromotionId();
                    promotionRecordService.updatePromotionStatusTx(promotionId, EventStatus.DELETION_FAILED, eventMessage, type);
                    throw e;
                }
            }
        }
    }

    @NonNull
    private PromotionRecord updateBundlePromotionStatus(@NonNull PromotionDeleteContext ctx) throws BundleException {
        PromotionRecord promotion = promotionRecordService.getPromotionRecord(ctx);
        EventStatus status = promotion.getStatus();
        long promotionId = promotion.getPromotionId();
        switch (status) {
            case STARTED:
            case SCANNING:
            case DELETING:
            case ROLLING_BACK:
                throw BundleExceptionFactory.buildConflictException("Invalid status: %s for promotion deletion: %s", status, ctx.getNameAndVersion());
            case FAILED:
                promotionRecordService.updatePromotionStatusWithoutAuditingTx(promotionId, EventStatus.DELETING);
                break;
            default:
                PromotionType type = promotion.getType();
                promotionRecordService.updatePromotionStatusTx(promotionId, EventStatus.DELETING, type);
                AuditPromotionContext auditContext = AuditPromotionContext.buildAuditContextForPromotion(promotion);
                auditService.appendPromotionAudit(auditContext, promotion, AuditSubjectType.PROMOTION_DELETE, EventStatus.STARTED);


        }

        return promotion;
    }
}
