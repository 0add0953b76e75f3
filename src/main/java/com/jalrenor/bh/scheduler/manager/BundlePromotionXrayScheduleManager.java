/*
 * Schedules the promotion Xray job on an async thread. The cron expression is taken from system
 * config, and if none is set a default derived from this service's id is used. A BundleException
 * is logged instead of rethrown.
 */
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
 * Service class for handling Bundles promotion Xray.
 *
 */
@Slf4j
@AllArgsConstructor(onConstructor_ = @ConstructorProperties({
        "bridgeToArtifactory",
        "platformService"
}))
public class BundlePromotionXrayScheduleManager {

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final BundlePlatformService platformService;

    @Async
    @SuppressWarnings("unused")
    public void scheduleBundlePromotionXray(@NonNull BundleAsyncContext asyncContext) {
        try (BundleAsyncContext.BundleAsyncContextClosable closable = asyncContext.repopulateThreadMarkers()) {
            // A configured promotionCronExpression takes precedence; the default is computed on
            // every call, even when the config value exists.
            String cronSchedule = bridgeToArtifactory.getSysConfig()
                    .get("lifecycle.xray.schedule.promotionCronExpression",
                            getXraySchedulePromotionsCronDefault());
            bridgeToArtifactory.scheduleBundlePromotionXray(cronSchedule);
        } catch (BundleException e) {
            log.error("Failed to start scheduler job for Bundle Promotion Xray", e);
        }
    }


    @NonNull
    public String getXraySchedulePromotionsCronDefault() {
        // The remainder of the hash divided by 29 lies between -28 and 28, so its absolute value
        // is a minute from 0 to 28 that stays the same for a given service id.
        int minute = Math.abs(platformService.getServiceId().hashCode() % 29);
        // The seven-field expression starts with seconds. For a minute of 5 it is "0 5/30 * ? * *
        // *", which fires at second 0 of minutes 5 and 35 of every hour.
        return String.format("0 %d/30 * ? * * *", minute);
    }

}
