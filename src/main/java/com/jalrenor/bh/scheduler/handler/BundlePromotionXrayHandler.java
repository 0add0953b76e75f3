/*
 * Retries promotions that are still waiting on Xray, as a scheduled job.
 * handleXrayPendingPromotions runs only when Xray is enabled. It turns a configured window in
 * minutes into a cutoff timestamp and passes each pending promotion record newer than that cutoff
 * to promote. promote rebuilds the promotion's context and request from its stored audit record
 * and runs the create-promotion command again. On BundleException it marks the record FAILED and
 * publishes a failure event.
 */
package com.jalrenor.bh.scheduler.handler;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.command.promotion.BundleCreatePromotionCommand;
import com.jalrenor.bh.context.request.promotion.PromotionCreateContext;
import com.jalrenor.bh.dao.record.AuditRecord;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.dao.record.PromotionRecord;
import com.jalrenor.bh.dao.record.json.audit.AuditPromotionContext;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.resource.model.request.promotion.CreatePromotionRequest;
import com.jalrenor.bh.service.dao.BundlePromotionRecordService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.service.webhook.BundleEventPublisherService;
import com.jalrenor.bh.util.BundleJsonUtils;
import com.jalrenor.bh.util.BundleLoggingUtils;

import java.beans.ConstructorProperties;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

/**
 * Service class for scheduled promotion xray.
 *
 */
@Slf4j
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({
        "bridgeToArtifactory",
        "bundleCreatePromotionCommand",
        "bundlePromotionRecordService",
        "bundleRecordService",
        "bundleEventPublisherService"
})))
public class BundlePromotionXrayHandler {
    // Default window of 3 days, which is 4320 minutes; it is used when the system config has no
    // promotionWindowMin value.
    private static final int PROMOTIONS_XRAY_SCHEDULE_WINDOW_MIN_DEFAULT = (int) TimeUnit.DAYS.toMinutes(3);

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final BundleCreatePromotionCommand bundleCreatePromotionCommand;
    private final BundlePromotionRecordService bundlePromotionRecordService;
    private final BundleRecordService bundleRecordService;
    private final BundleEventPublisherService bundleEventPublisherService;

    public void handleXrayPendingPromotions() {
        // When Xray is disabled the whole run is skipped and nothing is logged.
        if (bridgeToArtifactory.isXrayEnabled()) {
            log.info("Starting scheduled Release Bundles promotion xray");
            try {
                long promotionsWindowMin = bridgeToArtifactory.getSysConfig()
                        .getInt("lifecycle.xray.schedule.promotionWindowMin", PROMOTIONS_XRAY_SCHEDULE_WINDOW_MIN_DEFAULT);
                // The window is read as minutes and converted to milliseconds; with the default,
                // 4320 * 60 * 1000 = 259,200,000 ms, so the cutoff is now minus 3 days.
                long afterEpochMillis = Instant.now().toEpochMilli() -  promotionsWindowMin * 60 * 1000L;
                handlePromotionsPendingXray(afterEpochMillis);
                log.info("Finished scheduled Release Bundles promotion xray");
            } catch (BundleException e) {
                log.error("Failed scheduled Release Bundles promotion xray", e);
            }
        }
    }

    private void handlePromotionsPendingXray(long afterEpochMillis) {
        // Records are processed one by one in the order the service returns them; a failed create
        // on one record does not stop the rest.
        bundlePromotionRecordService.getPendingXrayRecordsAfterTimestamp(afterEpochMillis).forEach(this::promote);
    }

    private void promote(@NonNull PromotionRecord promotionRecord) {
        // If the bundle record no longer exists, the promotion is skipped and its status is left
        // unchanged.
        bundleRecordService.getBundleRecordOptional(promotionRecord.getBundleId()).ifPresent(bundleRecord -> {
            AuditRecord auditRecord = bundlePromotionRecordService.getPromotionAuditRecord(
                    promotionRecord.getBundleId(),
                    promotionRecord.getPromotionId());
            // The audit context is stored untyped and is converted to AuditPromotionContext with
            // the snake_case mapper, so its keys must be snake_case to map onto the fields.
            AuditPromotionContext auditCtx = BundleJsonUtils.JSON_MAPPER_SNAKE_CASE
                    .convertValue(auditRecord.getContext(), AuditPromotionContext.class);
            PromotionCreateContext ctx = buildPromotionCreateContext(auditCtx,
                    promotionRecord,
                    bundleRecord);
            CreatePromotionRequest request = CreatePromotionRequest.from(auditCtx, null);
            try {
                // The stored creator and the existing promotion id are passed, so the command
                // reruns the same promotion rather than starting a new one.
                bundleCreatePromotionCommand.create(ctx, request, promotionRecord.getCreatedBy(), promotionRecord.getPromotionId());
            } catch (BundleException e) {
                log.error("Exception caught while retrying to promote {}",
                        promotionRecord.getBundleId(),
                        e);
                long promotionId = promotionRecord.getPromotionId();
                String eventMessage = BundleLoggingUtils.getPublicErrorMessage(e);
                // The status is written before the event is published, so listeners see a record
                // that is already FAILED. The public error message is used for both.
                bundlePromotionRecordService.updatePromotionStatusTx(promotionId,
                        EventStatus.FAILED,
                        eventMessage,
                        promotionRecord.getType());
                bundleEventPublisherService.publishPromotionFailedEvent(ctx, promotionRecord.getStage(), eventMessage);
            }
        });
    }

    @NonNull
    private PromotionCreateContext buildPromotionCreateContext(@NonNull AuditPromotionContext ctx,
                                                               @NonNull PromotionRecord promotionRecord,
                                                               @NonNull BundleRecord bundleRecord) {
        // Name, version and repository come from the bundle record, and the creation time comes
        // from the promotion record. The signing key, mutability and operation type come from the
        // audit context; the operation type's enum name is lowercased. async is always false.
        return PromotionCreateContext.builder()
                .releaseBundleName(bundleRecord.getBundleName())
                .releaseBundleVersion(bundleRecord.getBundleVersion())
                .repositoryKey(bundleRecord.getBundleRepo())
                .createdMillis(promotionRecord.getCreatedAt())
                .signingKeyName(ctx.getSigningKeyName())
                .mutable(ctx.isMutable())
                .operationType(ctx.getOperationType().name().toLowerCase())
                .async(false)
                .build();
    }
}
