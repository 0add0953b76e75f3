/*
 * Runs scheduled Xray indexing of recently created release bundles. When Xray is enabled, it
 * computes a cutoff from a configurable window and selects bundle records not yet triggered for
 * Xray after that cutoff. It reads each bundle's descriptor and passes it to the Xray service for
 * indexing.
 */
package com.jalrenor.bh.handler;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.model.bundle.descriptor.BundleDescriptor;
import com.jalrenor.bh.model.enums.status.BundleXrayTriggeringStatus;
import com.jalrenor.bh.service.BundleDescriptorService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.service.xray.BundleXrayService;

import java.time.Instant;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public class BundleXrayHandler {

    /**
     * Default indexing window in minutes, three days.
     */
    private static final int BUNDLES_XRAY_SCHEDULE_WINDOW_MIN_DEFAULT = 4320;

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final BundleRecordService bundleRecordService;
    private final BundleXrayService bundleXrayService;
    private final BundleDescriptorService bundleDescriptorService;

    public void indexBundles() {
        if (bridgeToArtifactory.isXrayEnabled()) {
            log.info("Starting scheduled Release Bundles xray indexing");
            try {
                long bundlesWindowMin = bridgeToArtifactory.getSysConfig()
                        .getInt("artifactory.releaseBundles.xray.schedule.indexingWindowMin", BUNDLES_XRAY_SCHEDULE_WINDOW_MIN_DEFAULT);
                // Converts minutes to milliseconds and subtracts them from now; 4320 minutes gives
                // a cutoff 259,200,000 ms earlier.
                long afterEpochMillis = Instant.now().toEpochMilli() - bundlesWindowMin * 60L * 1000L;
                handleBundlesIndexing(afterEpochMillis);
                log.info("Finished scheduled Release Bundles xray indexing");
            } catch (RuntimeException e) {
                log.error("Failed scheduled Release Bundles xray indexing", e);
            }
        }
    }

    private void handleBundlesIndexing(long afterEpochMillis) throws BundleException {
        // Only records with NOT_TRIGGERED status and the given timestamp bound are selected.
        bundleRecordService.selectBundleRecordsAfterTimestamp(BundleXrayTriggeringStatus.NOT_TRIGGERED, afterEpochMillis)
                .forEach(bundleRecord -> {
                    // Each bundle has its own try block, so one failing descriptor read or index
                    // call is logged and the remaining bundles are still processed.
                    try {
                        BundleVersionBaseContext ctx = buildBundleVersionBaseContext(bundleRecord);
                        BundleDescriptor bundleDesc = bundleDescriptorService.readBundleDescriptor(ctx);
                        bundleXrayService.indexBundle(bundleRecord.getBundleId(), ctx, bundleDesc);
                    } catch (RuntimeException e) {
                        log.error("Failed xray indexing of Release Bundle {}", bundleRecord.getBundleId(), e);
                    }
                 });
    }

    @NonNull
    private BundleVersionBaseContext buildBundleVersionBaseContext(@NonNull BundleRecord bundleRecord) {
        return BundleVersionBaseContext.builder()
                .releaseBundleVersion(bundleRecord.getBundleVersion())
                .releaseBundleName(bundleRecord.getBundleName())
                .repositoryKey(bundleRecord.getBundleRepo())
                .build();
    }

}
