/*
 * Rolls back a release bundle's most recent promotion in one transaction: it deletes that
 * promotion and, if the nearest earlier non-KEEP promotion has MOVED status, creates that
 * promotion again from its recorded MOVED audit. A rollback audit entry and a "success" metric are
 * written only after both steps finish. Any exception records a "failed" metric and is rethrown
 * wrapped, with a message naming the latest promotion's stage and the bundle.
 * handleRollbackTxFailure is a separate entry point that rollbackTx does not call; it marks the
 * latest promotion ROLLBACK_FAILED and writes a FAILED rollback audit.
 */
package com.jalrenor.bh.command.promotion;

import com.jalrenor.bh.acl.error.BundleInternalServerException;
import com.jalrenor.bh.acl.error.BundleWrappedException;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.command.promotion.base.BundleDeletePromotionTxCommand;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.context.request.promotion.PromotionCreateContext;
import com.jalrenor.bh.context.request.promotion.PromotionDeleteContext;
import com.jalrenor.bh.context.request.promotion.PromotionRollbackContext;
import com.jalrenor.bh.context.request.promotion.options.PromotionOperationType;
import com.jalrenor.bh.dao.record.AuditRecord;
import com.jalrenor.bh.dao.record.PromotionRecord;
import com.jalrenor.bh.dao.record.json.audit.AuditPromotionContext;
import com.jalrenor.bh.metrics.backoffice.BundleBackofficeMetricLogger;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;
import com.jalrenor.bh.resource.model.request.promotion.CreatePromotionRequest;
import com.jalrenor.bh.resource.model.request.promotion.CreateRollbackPromotionRequest;
import com.jalrenor.bh.service.BundleAuditService;
import com.jalrenor.bh.service.dao.BundlePromotionRecordService;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Optional;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.transaction.annotation.Transactional;

import static com.jalrenor.bh.dao.record.json.audit.AuditPromotionContext.buildAuditContextForPromotion;
import static com.jalrenor.bh.model.enums.status.EventStatus.COMPLETED;
import static com.jalrenor.bh.model.enums.status.EventStatus.MOVED;
import static com.jalrenor.bh.util.BundleAuditUtils.*;
import static com.jalrenor.bh.util.BundleAuthUtils.getCurrentUsername;
import static com.jalrenor.bh.util.BundleLoggingUtils.getPublicErrorMessage;

@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties({"createPromotionCommand", "deletePromotionTxCommand", "auditService",
        "promotionRecordService", "metricLogger"}))
@Slf4j
public class BundleRollbackLastPromotionTxCommand {

    // Used only to create the previous MOVED promotion again.
    private final BundleCreatePromotionCommand createPromotionCommand;
    // Deletes the latest promotion's record.
    private final BundleDeletePromotionTxCommand deletePromotionTxCommand;
    // Appends audit events and also supplies a bundle's audit history, which is searched for the
    // MOVED audit of a promotion.
    private final BundleAuditService auditService;
    // Used only by handleRollbackTxFailure to set the ROLLBACK_FAILED status.
    private final BundlePromotionRecordService promotionRecordService;
    private final BundleBackofficeMetricLogger metricLogger;

    // Deletion runs before the restore, and the completion audit and success metric come last, so
    // none of them is written if an earlier step throws.
    @Transactional
    public void rollbackTx(@NonNull PromotionRollbackContext ctx,
                           @NonNull AuditPromotionContext auditContext,
                           @NonNull PromotionRecord latestPromotion,
                           @NonNull List<PromotionRecord> previousPromotions,
                           @NonNull CreateRollbackPromotionRequest request) {
        // Read before the try so the catch block can still report metrics for this bundle.
        long bundleId = latestPromotion.getBundleId();
        // previousStage comes from the first list element, whatever its operation type; an empty
        // list gives "". For example, with [KEEP to QA, MOVED promotion to DEV], the metric stage
        // is "QA" even though the DEV promotion is the one restored.
        Optional<PromotionRecord> previousPromotion = previousPromotions.stream().findFirst();
        String previousStage = previousPromotion.map(PromotionRecord::getStage).orElse("");

        try {
            // Must run before the restore, because the restore creates a promotion again for the
            // same bundle version.
            deleteLatestPromotion(ctx, auditContext, latestPromotion);
            getPreviousMovedPromotion(previousPromotions)
                    .ifPresent(promotion -> restorePreviousMovedPromotion(ctx, promotion, request));
            // The subject is the deleted latest promotion, not the restored one.
            auditService.appendPromotionAudit(auditContext, latestPromotion, AuditSubjectType.PROMOTION_ROLLBACK, EventStatus.COMPLETED);
            metricLogger.logPromotionRollbackMetrics(bundleId, ctx, previousStage, "success");
        } catch (Exception e) {
            // Logged before rethrowing, so failures are counted whichever exception type occurred.
            metricLogger.logPromotionRollbackMetrics(bundleId, ctx, previousStage, "failed");
            // A BundleException is kept as the cause of a BundleWrappedException; any other
            // exception becomes an internal server error; both get the same message.
            if (e instanceof BundleException ex) {
                throw new BundleWrappedException(buildErrorMessage(ctx, auditContext), ex);
            } else {
                throw new BundleInternalServerException(buildErrorMessage(ctx, auditContext), e);
            }
        }
    }

    // Records a failed rollback: the promotion status becomes ROLLBACK_FAILED with the public form
    // of the error and the audit context as a map, followed by a FAILED rollback audit.
    public void handleRollbackTxFailure(@NonNull AuditPromotionContext auditContext,
                                        @NonNull PromotionRecord latestPromotion,
                                        @NonNull Exception e) {
        String eventMessage = getPublicErrorMessage(e);
        promotionRecordService.updatePromotionStatus(latestPromotion, EventStatus.ROLLBACK_FAILED, eventMessage, auditContext.toMap());
        auditService.appendPromotionAudit(auditContext, latestPromotion, AuditSubjectType.PROMOTION_ROLLBACK, EventStatus.FAILED);
    }

    private void deleteLatestPromotion(@NonNull BundleVersionBaseContext ctx,
                                       @NonNull AuditPromotionContext auditContext,
                                       @NonNull PromotionRecord latestPromotion) {
        // The creation time in millis is what the delete context uses to identify the promotion
        // within the bundle version.
        long promotionCreatedMillis = latestPromotion.getCreatedAt();
        log.info("Deleting last promotion for release bundle {} with created millis {}", ctx.getNameAndVersion(),
                promotionCreatedMillis);

        PromotionDeleteContext deleteContext = buildPromotionDeleteContext(ctx, promotionCreatedMillis);
        deletePromotionTxCommand.deleteTx(deleteContext, latestPromotion);
        // The delete context disables its own deletion audit, so the DELETED audit is appended
        // here instead.
        auditService.appendPromotionAudit(auditContext, latestPromotion, AuditSubjectType.PROMOTION, EventStatus.DELETED);
    }

    @NonNull
    private Optional<PromotionRecord> getPreviousMovedPromotion(@NonNull List<PromotionRecord> previousPromotions) {
        // Take the first previous promotion that isn't a KEEP operation, and only if its status is MOVED.
        return previousPromotions.stream()
                .filter(promotion -> promotion.getOperationType() != PromotionOperationType.KEEP)
                .findFirst()
                .filter(promotion -> promotion.getStatus() == EventStatus.MOVED);
    }

    // Creates the previous promotion again under its existing promotion id, using the overwrite
    // strategy from the rollback request and the current user.
    private void restorePreviousMovedPromotion(@NonNull PromotionRollbackContext ctx,
                                               @NonNull PromotionRecord previousPromotion,
                                               @NonNull CreateRollbackPromotionRequest request) {
        long promotionId = previousPromotion.getPromotionId();
        // Build a PROMOTION AuditPromotionContext from the previous promotion, so it can be created again.
        AuditPromotionContext auditContext = buildAuditContextForPromotion(previousPromotion);
        // Populate it with the path mappings/included/excluded repositories recorded in the previous promotion's MOVED audit.
        auditContext = populateAuditContextFromMovedAudit(previousPromotion, auditContext);

        log.info("Rollback to {} promotion will copy back its artifacts and change its status back to {}", MOVED, COMPLETED);
        // The create context marks this as a rollback promotion.
        PromotionCreateContext promotionContext = createPromotionContext(ctx, auditContext);
        CreatePromotionRequest promotionRequest = CreatePromotionRequest.from(auditContext, request.getOverwriteStrategy());
        // Passing the old promotionId ties the new creation to the existing promotion instead of a
        // new id.
        createPromotionCommand.create(promotionContext, promotionRequest, getCurrentUsername(), promotionId);
    }

    // When no MOVED audit exists for the promotion, the context built from the record alone is
    // returned unchanged.
    @NonNull
    private AuditPromotionContext populateAuditContextFromMovedAudit(@NonNull PromotionRecord previousPromotion,
                                                                     @NonNull AuditPromotionContext auditContext) {
        return getMovedPromotionAudit(previousPromotion)
                .map(movedAudit -> auditContext.toBuilder()
                        .includedRepositoryKeys(getIncludedRepositoryKeys(movedAudit))
                        .excludedRepositoryKeys(getExcludedRepositoryKeys(movedAudit))
                        .pathMappings(getPathMappings(movedAudit))
                        .build())
                .orElse(auditContext);
    }

    @NonNull
    private Optional<AuditRecord> getMovedPromotionAudit(@NonNull PromotionRecord promotion) {
        // Audit subject references are strings, so the id is compared in decimal form, e.g. 42
        // becomes "42".
        String promotionId = Long.toString(promotion.getPromotionId());
        // Scans all of the bundle's audit records and takes the first PROMOTION audit for this id
        // with MOVED status, in the order the service returns them.
        return auditService.getAuditRecords(promotion.getBundleId())
                .stream()
                .filter(audit -> audit.getSubjectType() == AuditSubjectType.PROMOTION)
                .filter(audit -> audit.getSubjectReference().equals(promotionId))
                .filter(audit -> audit.getEventStatus() == MOVED)
                .findFirst();
    }

    @NonNull
    private static PromotionDeleteContext buildPromotionDeleteContext(@NonNull BundleVersionBaseContext ctx, @NonNull Long promotionCreatedMillis) {
        return PromotionDeleteContext.builder()
                .repositoryKey(ctx.getRepositoryKey())
                .releaseBundleName(ctx.getReleaseBundleName())
                .releaseBundleVersion(ctx.getReleaseBundleVersion())
                .createdMillis(promotionCreatedMillis)
                .auditDeletion(false)
                .async(false)
                .build();
    }

    @NonNull
    private static PromotionCreateContext createPromotionContext(@NonNull PromotionRollbackContext ctx,
                                                                 @NonNull AuditPromotionContext auditContext) {
        // The operation type is the enum constant's name in lower case, e.g. KEEP becomes "keep".
        return PromotionCreateContext.builder()
                .operationType(auditContext.getOperationType().name().toLowerCase())
                .releaseBundleVersion(ctx.getReleaseBundleVersion())
                .releaseBundleName(ctx.getReleaseBundleName())
                .repositoryKey(ctx.getRepositoryKey())
                .rollbackPromotion(true)
                .async(false)
                .build();
    }

    @NonNull
    private static String buildErrorMessage(@NonNull PromotionRollbackContext ctx, @NonNull AuditPromotionContext auditContext) {
        // The stage in the message is the environment of the promotion being rolled back. For
        // example, "PROD" with "app/1.0" gives "Failed to rollback from PROD Release Bundle:
        // app/1.0".
        String stage = auditContext.getEnvironment();
        String bundlePath = ctx.getNameAndVersion();
        return "Failed to rollback from %s Release Bundle: %s".formatted(stage, bundlePath);
    }
}
