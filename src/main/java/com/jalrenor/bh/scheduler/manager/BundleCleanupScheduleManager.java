package com.jalrenor.bh.scheduler.manager;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.async.BundleAsyncContext;
import com.jalrenor.bh.service.BundleSysConfigService;
import com.jalrenor.bh.util.BundleLoggingUtils;

import jakarta.annotation.Nullable;

import java.beans.ConstructorProperties;
import java.util.Objects;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.artifactory.async.Async;

/**
 * Service class for scheduling the Release Bundles cleanup job.
 *
 */
@Slf4j
@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({"bridgeToArtifactory", "bundleSysConfigService"})))
public class BundleCleanupScheduleManager {
    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final BundleSysConfigService bundleSysConfigService;
    // Token of the cleanup task currently scheduled. It is null when nothing is scheduled or the
    // last scheduling failed, and it is only touched under the synchronized update.
    private String taskToken;

    @Async
    @SuppressWarnings("unused")
    public void updateBundleCleanupSchedule(@NonNull BundleAsyncContext asyncContext) {
        // The caller's thread markers are restored on this async thread and released when the
        // block closes.
        try (BundleAsyncContext.BundleAsyncContextClosable closable = asyncContext.repopulateThreadMarkers()) {
            updateBundleCleanupScheduleSync();
        } catch (RuntimeException e) {
            BundleLoggingUtils.logAsyncException(e, log);
        }
    }

    /**
     * Update the task token that will be used for Bundles cleanup job.
     */
    private synchronized void updateBundleCleanupScheduleSync() {
        // Synchronized so that concurrent updates cannot de-schedule and reschedule at the same
        // time, which could leave two cleanup tasks registered.
        boolean noTasksScheduled = true;
        if (Objects.nonNull(taskToken)) {
            // If de-scheduling fails, no new task is scheduled and the old token is kept, so a
            // later update retries removing it first.
            noTasksScheduled = deScheduleBundleCleanup();
        }
        if (noTasksScheduled) {
            // A failed scheduling stores null, so the next update schedules directly without
            // de-scheduling.
            taskToken = scheduleBundleCleanup();
        }
    }

    /**
     * Schedule the job for Bundles cleanup.
     *
     * @return                  Bundle cleanup task token, or null if scheduling failed
     */
    @Nullable
    private String scheduleBundleCleanup() {
        try {
            String cronSchedule = bundleSysConfigService.getCleanupCronSchedule();
            return bridgeToArtifactory.scheduleBundleCleanup(cronSchedule);
        } catch (BundleException e) {
            log.error("", e);
            return null;
        }
    }

    /**
     * De-schedule the job for Release Bundles cleanup.
     *
     * @return  true if the task was de-scheduled, else false.
     */
    private boolean deScheduleBundleCleanup() {
        try {
            bridgeToArtifactory.deScheduleBundleCleanup(taskToken);
            return true;
        } catch (BundleException e) {
            log.error("", e);
            return false;
        }
    }
}
