/*
 * Deletes a promotion in one transaction, first its promoted artifacts, then its evidence, then
 * its promotion record, and reports the deletion metric. When auditing applies, two audit records
 * follow: the promotion is marked DELETED and the delete operation COMPLETED. On any runtime
 * failure a FAILED delete audit is appended when auditing applies, and the exception is rethrown
 * so the transaction rolls back.
 */
package com.jalrenor.bh.command.promotion.base;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.BundleSelectorContext;
import com.jalrenor.bh.context.request.promotion.PromotionDeleteContext;
import com.jalrenor.bh.dao.record.PromotionRecord;
import com.jalrenor.bh.dao.record.json.audit.AuditPromotionContext;
import com.jalrenor.bh.metrics.BundleMetricsRegistry;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;
import com.jalrenor.bh.service.BundleAuditService;
import com.jalrenor.bh.service.BundleDeletionService;
import com.jalrenor.bh.service.BundlePromotionService;
import com.jalrenor.bh.service.dao.BundlePromotionRecordService;
import com.jalrenor.bh.util.BundleAuthUtils;
import com.jalrenor.bh.util.BundleJsonUtils;
import com.jalrenor.bh.util.BundlePathUtils;

import java.time.Instant;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.transaction.annotation.Transactional;

/**
 * @see BundleDeletePromotionAsyncCommand
 */
@RequiredArgsConstructor
@Slf4j
public class BundleDeletePromotionTxCommand {
    private final BundleDeletionService deletionService;
    private final BundlePromotionService promotionService;
    private final BundlePromotionRecordService promotionRecordService;
    private final BundleMetricsRegistry metricsRegistry;
    private final BundleAuditService auditService;

    @Transactional
    public void deleteTx(@NonNull PromotionDeleteContext ctx, @NonNull PromotionRecord promotion) throws BundleException {
        long started = System.nanoTime();

        try {
            // The evidence location is keyed by a manifest name built from the promotion's
            // creation millis, so the same timestamp used at creation is needed to find its
            // evidence.
            String manifestName = BundlePathUtils.buildPromotionManifestName(ctx.getCreatedMillis());
            BundleSelectorContext ctxExt = ctx.toBundleEvidenceBaseContext(manifestName);

            promotionService.deletePromotedArtifacts(ctx);
            deletionService.deleteEvidence(ctxExt);
            promotionRecordService.deletePromotionRecord(ctx);

            metricsRegistry.reportPromotionDeleted(started, ctx);

            // Deletion of a FAILED promotion is not audited
            if (shouldAudit(ctx, promotion)) {
                AuditPromotionContext auditContext = AuditPromotionContext.buildAuditContextForPromotion(promotion);

                auditService.appendPromotionAudit(auditContext, promotion, AuditSubjectType.PROMOTION,
                        EventStatus.DELETED);
                auditService.appendPromotionAudit(auditContext, promotion, AuditSubjectType.PROMOTION_DELETE,
                        EventStatus.COMPLETED);
            }
        } catch (RuntimeException e) {
            // The check uses the promotion record as passed in, so the status reflects the
            // promotion before this deletion began.
            if (shouldAudit(ctx, promotion)) {
                appendAuditPromotionDeleteFailedTx(promotion);
            }
            throw e;
        }
    }

    /**
     * Auditing happens only when the caller's context asks for it and the promotion did not end in
     * FAILED; a FAILED promotion is never audited, whatever the context flag says.
     */
    private static boolean shouldAudit(@NonNull PromotionDeleteContext ctx, @NonNull PromotionRecord promotionRecord) {
        return !(promotionRecord.getStatus() == EventStatus.FAILED) && ctx.isAuditDeletion();
    }

    /**
     * Serialises the same audit context used on success into snake-case JSON and records it
     * against the bundle, with the promotion id as subject reference and the current time in epoch
     * millis.
     */
    private void appendAuditPromotionDeleteFailedTx(@NonNull PromotionRecord promotion) {
        String subjectReference = Long.toString(promotion.getPromotionId());
        AuditPromotionContext auditContext = AuditPromotionContext.buildAuditContextForPromotion(promotion);
        String context = BundleJsonUtils.writeJsonSnakeCase(auditContext);

        auditService.appendAuditRecordTx(promotion.getBundleId(), EventStatus.FAILED,
                AuditSubjectType.PROMOTION_DELETE, subjectReference, Instant.now().toEpochMilli(),
                BundleAuthUtils.getCurrentUsername(), context, null, null);
    }
}
