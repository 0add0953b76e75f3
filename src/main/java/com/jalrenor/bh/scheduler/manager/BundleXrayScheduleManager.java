package com.jalrenor.bh.scheduler.manager;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.async.BundleAsyncContext;
import com.jalrenor.bh.service.BundlePlatformService;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.artifactory.async.Async;

/**
 * Service class for handling Bundle Xray.
 *
 */
@Slf4j
@AllArgsConstructor(onConstructor_ = @ConstructorProperties({"bridgeToArtifactory", "platformService"}))
public class BundleXrayScheduleManager {
    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final BundlePlatformService platformService;

    @Async
    @SuppressWarnings("unused")
    public void scheduleBundleXrayScan(@NonNull BundleAsyncContext asyncContext) {
        try (BundleAsyncContext.BundleAsyncContextClosable closable = asyncContext.repopulateThreadMarkers()) {
            String cronSchedule = bridgeToArtifactory.getSysConfig()
                    .get("lifecycle.xray.schedule.indexingCronExpression",
                            getXrayScheduleBundlesCronDefault());
            bridgeToArtifactory.scheduleBundleXrayScan(cronSchedule);
        } catch (BundleException e) {
            log.error("Failed to start scheduler job for Bundle Xray Indexing", e);
        }
    }

    @NonNull
    private String getXrayScheduleBundlesCronDefault() {
        int hour = Math.abs(platformService.getServiceId().hashCode() % 24);
        return String.format("0 0 %d/6 ? * * *", hour);
    }
}
