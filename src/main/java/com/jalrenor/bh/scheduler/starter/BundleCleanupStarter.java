/*
 * Refreshes the bundle cleanup schedule when the context is created, but only if Release Lifecycle
 * is enabled in system config; otherwise it does nothing.
 */
package com.jalrenor.bh.scheduler.starter;

import com.jalrenor.bh.async.BundleAsyncContext;
import com.jalrenor.bh.listener.BundleContextCreatedListener;
import com.jalrenor.bh.scheduler.manager.BundleCleanupScheduleManager;
import com.jalrenor.bh.service.BundleSysConfigService;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class BundleCleanupStarter implements BundleContextCreatedListener {

    private final BundleSysConfigService bundleSysConfigService;
    private final BundleCleanupScheduleManager bundleCleanupScheduleManager;

    @Override
    public void onContextCreated() {
        if (bundleSysConfigService.isLifecycleEnabled()) {
            // The manager gets the async context that BundleAsyncContext.asyncCtx() returns at the
            // moment of this event.
            bundleCleanupScheduleManager.updateBundleCleanupSchedule(BundleAsyncContext.asyncCtx());
        }
    }
}
