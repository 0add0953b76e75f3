/*
 * Retries promotions left waiting on Xray, as a scheduled job. When Xray is enabled, the entry
 * method computes a cutoff from a configurable window and fetches the pending-Xray promotion
 * records newer than it. Each one is replayed through the create-promotion command, using its
 * bundle record and the audited request context. A failed replay either records an Xray message or
 * marks the promotion failed, and both cases publish a promotion-failed event.
 */
package com.jalrenor.bh.handler;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.error.BundleXrayForbiddenException;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.command.promotion.BundleCreatePromotionCommand;
import com.jalrenor.bh.context.request.promotion.PromotionCreateContext;
import com.jalrenor.bh.dao.record.AuditRecord;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.dao.record.PromotionRecord;
import com.jalrenor.bh.dao.record.json.audit.AuditPromotionContext;
import com.jalrenor.bh.model.enums.status.PromotionStatus;
import com.jalrenor.bh.resource.model.request.promotion.CreatePromotionRequest;
import com.jalrenor.bh.service.dao.BundleMessageRecordService;
import com.jalrenor.bh.service.dao.BundlePromotionRecordService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.service.webhook.BundleEventPublisherService;
import com.jalrenor.bh.util.BundleJsonUtils;
import com.jalrenor.bh.util.BundleLoggingUtils;

import java.time.Instant;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public class BundlePromotionXrayHandler {

    /**
     * Default look-back window in minutes; 4320 minutes is three days.
     */
    private static final int PROMOTIONS_XRAY_SCHEDULE_WINDOW_MIN_DEFAULT = 4320;

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final BundlePromotionRecordService bundlePromotionRecordService;
    private final BundleRecordService bundleRecordService;
    private final BundleMessageRecordService bundleMessageRecordService;
    private final BundleEventPublisherService bundleEventPublisherService;
    private final BundleCreatePromotionCommand bundleCreatePromotionCommand;

    /**
     * Does nothing when Xray is disabled. Only BundleException is caught and logged here, so other
     * exceptions leave the method.
     */
    public void handleXrayPendingPromotions() {
        if (bridgeToArtifactory.isXrayEnabled()) {
            log.info("Starting scheduled Release Bundles promotion xray");
            try {
                long promotionsWindowMin = bridgeToArtifactory.getSysConfig()
                        .getInt("artifactory.releaseBundles.xray.schedule.promotionWindowMin", PROMOTIONS_XRAY_SCHEDULE_WINDOW_MIN_DEFAULT);
                // Converts the window to milliseconds and subtracts it from now; with the default,
                // 4320 * 60 * 1000 = 259,200,000 ms back. The 60L and 1000L keep the product in
                // long arithmetic.
                long afterEpochMillis = Instant.now().toEpochMilli() - promotionsWindowMin * 60L * 1000L;
                handlePromotionsPendingXray(afterEpochMillis);
                log.info("Finished scheduled Release Bundles promotion xray");
            } catch (BundleException e) {
                log.error("Failed scheduled Release Bundles promotion xray", e);
            }
        }
    }

    private void handlePromotionsPendingXray(long afterEpochMillis) {
        // Each returned record is promoted in turn on the calling thread.
        bundlePromotionRecordService.getPendingXrayRecordsAfterTimestamp(afterEpochMillis)
                .forEach(this::promote);
    }

    private void promote(@NonNull PromotionRecord promotionRecord) {
        // A promotion whose bundle record is missing is skipped without any log entry.
        bundleRecordService.getBundleRecord(promotionRecord.getBundleId())
                .ifPresent(bundleRecord -> {
                    AuditRecord auditRecord = bundlePromotionRecordService.getPromotionAuditRecord(promotionRecord.getBundleId(), promotionRecord.getPromotionId());
                    // The audit record's stored context is read back as the original promotion
                    // details, which supply both the signing key and the replayed request.
                    AuditPromotionContext auditCtx = BundleJsonUtils.JSON_MAPPER_SNAKE_CASE.convertValue(auditRecord.getContext(), AuditPromotionContext.class);
                    PromotionCreateContext ctx = buildPromotionCreateContext(promotionRecord, bundleRecord, auditCtx);
                    CreatePromotionRequest request = CreatePromotionRequest.from(auditCtx);
                    try {
                        // The stored promotion id and creator are passed so the retry targets the
                        // same promotion record.
                        bundleCreatePromotionCommand.create(ctx, request,
                                promotionRecord.getPromotionId(), promotionRecord.getCreatedBy());
                    } catch (BundleException e) {
                        log.error("Exception caught while retrying to promote {}", promotionRecord.getBundleId(), e);
                        final String message = BundleLoggingUtils.getPublicErrorMessage(e);
                        long createdAt = promotionRecord.getCreatedAt();
                        long promotionId = promotionRecord.getPromotionId();
                        // An Xray-forbidden failure records a message tagged Xray with the error
                        // link and leaves the promotion status unchanged.
                        if (e instanceof BundleXrayForbiddenException) {
                            bundleMessageRecordService.createMessageTx(promotionId, "Xray", BundleLoggingUtils.getErrorLink(e), message, createdAt);
                        } else {
                            // Any other BundleException marks the promotion FAILED before
                            // recording the message; both message writes use the promotion's
                            // creation time.
                            bundlePromotionRecordService.updatePromotionStatusTx(promotionId, PromotionStatus.FAILED);
                            bundleMessageRecordService.createMessageTx(promotionId, message, createdAt);
                        }
                        // The failed event is published for both failure kinds, with the same
                        // public message.
                        bundleEventPublisherService.publishPromotionFailedEvent(ctx, promotionRecord.getEnvironment(), message);
                    }
                });
    }


    /**
     * Takes name, version and repository from the bundle record, the creation time from the
     * promotion record and the signing key from the audit context; async is always false here.
     */
    @NonNull
    private PromotionCreateContext buildPromotionCreateContext(@NonNull PromotionRecord promotionRecord,
                                                               @NonNull BundleRecord bundleRecord, AuditPromotionContext auditCtx) {
        return PromotionCreateContext.builder()
                .releaseBundleName(bundleRecord.getBundleName())
                .releaseBundleVersion(bundleRecord.getBundleVersion())
                .repositoryKey(bundleRecord.getBundleRepo())
                .createdMillis(promotionRecord.getCreatedAt())
                .signingKeyName(auditCtx.getSigningKeyName())
                .async(false)
                .build();
    }

}
