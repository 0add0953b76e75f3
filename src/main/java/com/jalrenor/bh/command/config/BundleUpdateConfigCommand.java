package com.jalrenor.bh.command.config;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.async.BundleAsyncContext;
import com.jalrenor.bh.model.config.BundleConfiguration;
import com.jalrenor.bh.scheduler.manager.BundleCleanupScheduleManager;
import com.jalrenor.bh.service.BundleConfigService;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.NonNull;

@AllArgsConstructor
public class BundleUpdateConfigCommand {

    private final BundleConfigService bundleConfigService;
    private final BundleCleanupScheduleManager bundleCleanupScheduleManager;

    /**
     * Get bundle configuration
     *
     * @return bundle configuration from BundleConfig
     * @throws BundleException on errors processing the operation
     */
    @NonNull
    public BundleConfiguration get() throws BundleException {
        return bundleConfigService.getBundleConfig();
    }

    /**
     * Updates bundle configuration
     *
     * @param config updates configuration
     * @return updates configuration
     * @throws BundleException on errors processing the operation
     */
    @NonNull
    public BundleConfiguration update(@NonNull BundleConfiguration config) throws BundleException {
        // The old configuration is read before the update so the cron schedule in effect can be
        // compared with the new one.
        BundleConfiguration oldConfig = bundleConfigService.getBundleConfig();
        BundleConfiguration newConfig = bundleConfigService.updateBundleConfig(config);
        onConfigurationUpdate(oldConfig, newConfig);
        return newConfig;
    }

    /**
     * Only the cleanup cron schedule triggers a side effect; other changed settings are saved
     * without notifying any manager.
     */
    private void onConfigurationUpdate(@NonNull BundleConfiguration oldConfig, @NonNull BundleConfiguration newConfig) {
        // When cron schedule has changed update task scheduler
        String oldCleanupCronSchedule = oldConfig.getCleanupCronSchedule();
        String newCleanupCronSchedule = newConfig.getCleanupCronSchedule();
        // Objects.equals treats two null schedules as equal, so the scheduler is rescheduled only
        // when the cron value changes, including changes to or from null.
        if (!Objects.equals(oldCleanupCronSchedule, newCleanupCronSchedule)) {
            bundleCleanupScheduleManager.updateBundleCleanupSchedule(BundleAsyncContext.asyncCtx());
        }
    }
}
