/*
 * Schedules the promotion Xray job through its schedule manager when the context is created,
 * provided Release Lifecycle is enabled; if it is disabled, nothing is scheduled.
 */
package com.jalrenor.bh.scheduler.starter;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.async.BundleAsyncContext;
import com.jalrenor.bh.listener.BundleContextCreatedListener;
import com.jalrenor.bh.scheduler.manager.BundlePromotionXrayScheduleManager;
import com.jalrenor.bh.service.BundleSysConfigService;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class BundlePromotionXrayStarter implements BundleContextCreatedListener {

    private final BundleSysConfigService bundleSysConfigService;
    private final BundlePromotionXrayScheduleManager bundlePromotionXrayScheduleManager;

    @Override
    public void onContextCreated() throws BundleException {
        // The flag is read only here, so this class schedules nothing at any other time, even if
        // Release Lifecycle is enabled later.
        if (bundleSysConfigService.isLifecycleEnabled()) {
            bundlePromotionXrayScheduleManager.scheduleBundlePromotionXray(BundleAsyncContext.asyncCtx());
        }
    }
}
