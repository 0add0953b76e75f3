/*
 * Starts Xray indexing, as a scheduled job, for Release Bundles whose Xray indexing was never
 * triggered. indexBundles runs only when Xray is enabled. It computes a cutoff from a configured
 * window in minutes and indexes each non-draft bundle newer than the cutoff with status
 * NOT_TRIGGERED. Failures are logged per bundle, so one bad bundle does not abort the run.
 */
package com.jalrenor.bh.scheduler.handler;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.model.enums.status.BundleXrayTriggeringStatus;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.service.xray.BundleXrayService;

import java.beans.ConstructorProperties;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Service class for scheduled indexing.
 *
 */
@Slf4j
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"bridgeToArtifactory", "bundleRecordService", "bundleXrayService"})))
public class BundleXrayHandler {
    // Default indexing window of 3 days (4320 minutes), used when indexingWindowMin is not
    // configured.
    private static final int BUNDLES_XRAY_SCHEDULE_WINDOW_MIN_DEFAULT = (int) TimeUnit.DAYS.toMinutes(3);

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final BundleRecordService bundleRecordService;
    private final BundleXrayService bundleXrayService;

    public void indexBundles() {
        if (bridgeToArtifactory.isXrayEnabled()) {
            log.info("Starting scheduled Release Bundles Xray indexing");
            try {
                long bundlesWindowMin = bridgeToArtifactory.getSysConfig()
                        .getInt("lifecycle.xray.schedule.indexingWindowMin", BUNDLES_XRAY_SCHEDULE_WINDOW_MIN_DEFAULT);
                // Minutes are converted to milliseconds in long arithmetic; for example, 4320
                // minutes gives a cutoff 259,200,000 ms before now.
                long afterEpochMillis = Instant.now().toEpochMilli() -  bundlesWindowMin * 60 * 1000L;
                handleBundlesIndexing(afterEpochMillis);
                log.info("Finished scheduled Release Bundles Xray indexing");
            } catch (RuntimeException e) {
                log.error("Failed scheduled Release Bundles Xray indexing", e);
            }
        }
    }

    private void handleBundlesIndexing(long afterEpochMillis) {
        bundleRecordService
                .getNonDraftBundlesAfterTimestamp(BundleXrayTriggeringStatus.NOT_TRIGGERED, afterEpochMillis)
                .forEach(record -> {
                    // The try sits inside the loop so that a failure in building the context or in
                    // indexing one bundle is logged with that bundle's id, and the loop continues.
                    try {
                        BundleVersionBaseContext ctx = record.toBundleVersionContext();
                        bundleXrayService.indexBundle(ctx, record.getBundleId());
                    } catch (RuntimeException e) {
                        log.error("Failed Xray indexing of Release Bundle {}", record.getBundleId(), e);
                    }
                });
    }
}
