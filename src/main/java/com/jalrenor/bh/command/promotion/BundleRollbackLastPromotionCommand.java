/*
 * Rolls back the most recent eligible promotion of a release bundle version, either inline or
 * through the async command. rollback resolves repository, project and the stage to roll back
 * from, runs four permission checks, loads promotion records whose status allows rollback, and
 * requires the first one to be at that stage. It then marks that promotion ROLLING_BACK and
 * appends a STARTED rollback audit before handing the work to the transaction command, and answers
 * with the from and to stages without waiting for the async path. The to stage is the stage of the
 * next eligible record, or empty when there is none.
 */
package com.jalrenor.bh.command.promotion;

import com.google.common.annotations.VisibleForTesting;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.context.request.promotion.PromotionRollbackContext;
import com.jalrenor.bh.dao.record.PromotionRecord;
import com.jalrenor.bh.dao.record.json.audit.AuditPromotionContext;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.resource.model.request.promotion.CreateRollbackPromotionRequest;
import com.jalrenor.bh.resource.model.response.promotion.RollbackPromotionResponse;
import com.jalrenor.bh.service.BundleAuditService;
import com.jalrenor.bh.service.dao.BundlePromotionRecordService;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.util.BundleTransactionUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import java.util.List;
import java.util.Set;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

import static com.jalrenor.bh.acl.error.factory.BundleExceptionFactory.buildBadRequestException;
import static com.jalrenor.bh.async.BundleAsyncContext.asyncCtx;
import static com.jalrenor.bh.model.enums.status.EventStatus.COMPLETED;
import static com.jalrenor.bh.model.enums.status.EventStatus.DELETION_FAILED;
import static com.jalrenor.bh.model.enums.status.EventStatus.MOVED;
import static com.jalrenor.bh.model.enums.status.EventStatus.ROLLBACK_FAILED;
import static com.jalrenor.bh.model.enums.status.EventStatus.ROLLING_BACK;
import static com.jalrenor.bh.model.enums.status.EventStatus.STARTED;
import static com.jalrenor.bh.model.enums.type.AuditSubjectType.PROMOTION_ROLLBACK;
import static org.apache.commons.lang3.StringUtils.EMPTY;

@Slf4j
@RequiredArgsConstructor
public class BundleRollbackLastPromotionCommand {

    /**
     * Only promotions in these statuses are rollback candidates; any other status, ROLLING_BACK
     * included, is filtered out before the latest one is chosen, so such records are neither
     * rolled back nor used as the previous stage.
     */
    private static final Set<EventStatus> VALID_STATUSES_FOR_ROLLBACK = Set.of(
            COMPLETED, MOVED, ROLLBACK_FAILED, DELETION_FAILED);

    private final BundleRollbackLastPromotionAsyncCommand rollbackLastPromotionAsyncCommand;
    private final BundleRollbackLastPromotionTxCommand rollbackLastPromotionTxCommand;
    private final BundleAuditService auditService;
    private final BundlePromotionRecordService promotionRecordService;
    private final BundlePermissionValidatorFactory permissionValidator;

    /**
     * Executes the business logic for rolling back a release bundle promotion to a given stage.
     * Sync or Async rollback is determined by the context
     *
     * @param ctx     - context for rolling back a release bundle promotion
     * @param request - request payload
     * @return {@link RollbackPromotionResponse}
     */
    @NonNull
    public RollbackPromotionResponse rollback(@NonNull PromotionRollbackContext ctx, @NonNull CreateRollbackPromotionRequest request) {
        // Validate and resolve the context.
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);
        // Reassigned because the resolved from stage lives on a new context copy; every later
        // step, the async call included, must get this copy or getFromStage may be blank.
        ctx = resolvePromotionStageWithNewContext(ctx);
        validateRollbackPermissions(ctx);

        // Validate the Release Bundle promotions for rollback.
        List<PromotionRecord> promotions = getPromotionsForRollback(ctx);
        // Fails with a bad request first, since getFirst on the next line would throw on an empty
        // list.
        validateRollbackPossibility(ctx, promotions);
        // The first eligible record is taken as latest and the next as the target, in the order
        // the record service returns. Example: eligible stages QA then DEV give latestStage QA and
        // previousStage DEV; with only QA, previousStage is empty.
        PromotionRecord latestPromotion = promotions.getFirst();
        String latestStage = latestPromotion.getStage();
        List<PromotionRecord> previousPromotions = promotions.stream().skip(1).toList();
        String previousStage = previousPromotions.stream().findFirst().map(PromotionRecord::getStage).orElse(EMPTY);
        // Checked against the first eligible record only, so a from stage matching a record
        // further down is still rejected.
        validateRollbackStage(ctx, latestStage);

        // Prepare the DB Promotion audit event used both on tx and async executions
        log.info("Rolling back {} -> {} Release Bundle: {}", latestStage, previousStage, ctx.getNameAndVersion());
        // Built once and passed to the status update, the STARTED audit and the transaction, so
        // all three share the same context data.
        AuditPromotionContext auditContext = AuditPromotionContext.buildAuditContextForRollback(latestPromotion, latestStage, previousStage);

        // By calling rollback operation, change last promotion status to ROLLING_BACK.
        // Also save audit event in a db
        promotionRecordService.updatePromotionStatusTx(latestPromotion, ROLLING_BACK, auditContext.toMap());
        log.info("Update promotion status: {} -> {}", latestPromotion.getStatus(), ROLLING_BACK);
        auditService.appendPromotionAudit(auditContext, latestPromotion, PROMOTION_ROLLBACK, STARTED);

        if (!StringUtils.isBlank(request.getOverwriteStrategy())) {
            log.info("Rollback overwrite strategy : '{}'", request.getOverwriteStrategy());
        }

        // asyncCtx() captures the current thread's context here so the async command can
        // repopulate its markers; the sync branch calls the same error-handling helper directly.
        if (ctx.isAsync()) {
            rollbackLastPromotionAsyncCommand.rollback(asyncCtx(), ctx, auditContext, latestPromotion, previousPromotions, request);
        } else {
            BundleTransactionUtils.executeRollbackPromotionTxWithErrorHandling(rollbackLastPromotionTxCommand, ctx, auditContext, latestPromotion, previousPromotions, request);
        }
        // Returned right after dispatch, so on the async path it reports the intended stages, not
        // the outcome.
        return createRollbackResponse(ctx, latestStage, previousStage);
    }

    @NonNull
    private List<PromotionRecord> getPromotionsForRollback(@NonNull BundleVersionBaseContext ctx) {
        return promotionRecordService.getPromotionRecords(ctx).stream()
                .filter(promotion -> VALID_STATUSES_FOR_ROLLBACK.contains(promotion.getStatus()))
                .toList();
    }

    /**
     * Token check, then read, promote and delete checks, each through a fresh get() from the
     * factory, all before any promotion record is read.
     */
    private void validateRollbackPermissions(@NonNull PromotionRollbackContext ctx) {
        permissionValidator.get().validateAppTrustToken();
        permissionValidator.get().validateBundleReadPermitted(ctx);
        permissionValidator.get().validateBundlePromotePermitted(ctx);
        permissionValidator.get().validateBundleDeletePermitted(ctx);
    }

    private static void validateRollbackPossibility(@NonNull BundleVersionBaseContext ctx, @NonNull List<PromotionRecord> promotions) {
        if (promotions.isEmpty()) {
            throw buildBadRequestException("No promotions found to rollback Release Bundle: %s", ctx.getNameAndVersion());
        }
    }

    private void validateRollbackStage(@NonNull PromotionRollbackContext ctx, @NonNull String latestStage) {
        if (!latestStage.equals(ctx.getFromStage())) {
            throw buildBadRequestException("Invalid rollback request for Release Bundle %s: the latest promotion is at the stage %s, not %s",
                    ctx.getNameAndVersion(), latestStage, ctx.getFromStage());
        }
    }

    /**
     * Resolves the from stage from the context based on provided parameters and returns
     * a new context, which is notably necessary within tests
     *
     * @param ctx the context to resolve
     * @return the resolved context
     */
    @NonNull
    @VisibleForTesting
    PromotionRollbackContext resolvePromotionStageWithNewContext(@NonNull PromotionRollbackContext ctx) {
        // toBuilder produces a copy with the resolved stage, leaving the caller's context as it
        // was.
        String fromStage = resolvePromotionStage(ctx);
        return ctx.toBuilder().fromStage(fromStage).build();
    }

    /**
     * Determines the promotion stage to roll back, based on provided parameters.
     *
     * @param ctx the context containing request details
     * @return the resolved promotion stage
     */
    @NonNull
    private String resolvePromotionStage(@NonNull PromotionRollbackContext ctx) {
        // from_stage wins over from_environment when both are set; blank counts as absent, so a
        // whitespace-only stage falls back to the environment.
        String stage = ctx.getFromStage();
        if (StringUtils.isNotBlank(stage)) {
            return stage;
        }

        String environment = ctx.getFromEnvironment();
        if (StringUtils.isNotBlank(environment)) {
            return environment;
        }

        // Neither value given: the rollback is rejected as a bad request.
        throw buildBadRequestException("Parameter from_stage must be provided");
    }

    @NonNull
    private static RollbackPromotionResponse createRollbackResponse(@NonNull BundleVersionBaseContext ctx,
                                                                    @NonNull String fromStage, @NonNull String toStage) {
        // Environment and stage fields get the same values: fromStage is the rolled-back stage and
        // toStage the previous one, possibly empty.
        return RollbackPromotionResponse.builder()
                .releaseBundleName(ctx.getReleaseBundleName())
                .releaseBundleVersion(ctx.getReleaseBundleVersion())
                .repositoryKey(ctx.getRepositoryKey())
                .rollbackFromEnvironment(fromStage)
                .rollbackFromStage(fromStage)
                .rollbackToEnvironment(toStage)
                .rollbackToStage(toStage)
                .build();
    }
}
