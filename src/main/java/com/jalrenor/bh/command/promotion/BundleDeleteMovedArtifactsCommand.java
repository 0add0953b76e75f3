/*
 * Removes the artifacts of a promotion and then marks that promotion record MOVED, timing the
 * whole run for a metric. The delete itself runs as the system user through the Artifactory
 * bridge. Any failure there is rethrown as an internal server error before the status or the
 * metric is touched.
 */
package com.jalrenor.bh.command.promotion;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.error.BundleInternalServerException;
import com.jalrenor.bh.context.request.promotion.PromotionBaseContext;
import com.jalrenor.bh.dao.record.PromotionRecord;
import com.jalrenor.bh.metrics.BundleMetricsRegistry;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.service.BundlePromotionService;
import com.jalrenor.bh.service.dao.BundlePromotionRecordService;

import java.beans.ConstructorProperties;
import java.util.Map;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Command for deleting moved artifacts.
 *
 * @see BundleArtifactoryConsumerBridge#doAsSystem
 */
@lombok.extern.slf4j.Slf4j
@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({"bridgeToArtifactory",
        "promotionRecordService", "promotionService", "metricsRegistry"})))
public class BundleDeleteMovedArtifactsCommand {

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final BundlePromotionRecordService promotionRecordService;
    private final BundlePromotionService promotionService;
    private final BundleMetricsRegistry metricsRegistry;

    public void delete(@NonNull PromotionBaseContext ctx, @NonNull PromotionRecord latestPromotion,
            @NonNull Map<String, Object> auditContext) {
        // The start time is taken before deletion, so the reported duration covers both the delete
        // and the status update.
        long started = System.nanoTime();
        String currentStage = latestPromotion.getStage();
        log.info("Deleting moved artifacts from stage: {} of promotion of RB: {} ...",
                currentStage, ctx.getNameAndVersion());
        deleteArtifactsAsSystemUser(ctx);
        log.info("Artifacts were deleted from stage: {}; setting promotion status to {} ...", currentStage,
                EventStatus.MOVED);
        // Runs only after deletion succeeded; a failed delete leaves the record in its previous
        // status and reports no metric.
        promotionRecordService.updatePromotionStatus(latestPromotion, EventStatus.MOVED, null, auditContext);
        metricsRegistry.reportMovedPromotionArtifactsDeleted(started, ctx);
    }

    private void deleteArtifactsAsSystemUser(@NonNull PromotionBaseContext ctx) {
        try {
            // Any exception from the bridge or the delete is wrapped with the bundle name and
            // version, keeping the original as the cause.
            bridgeToArtifactory.doAsSystem(() -> promotionService.deletePromotedArtifacts(ctx));
        } catch (Exception e) {
            throw new BundleInternalServerException("Failed to delete promotion artifacts of release bundle "
                    + ctx.getNameAndVersion(), e);
        }
    }
}
