/*
 * Schedules the bundle Xray scan through its schedule manager when the context is created, but
 * only while Release Lifecycle is enabled; otherwise the event is ignored.
 */
package com.jalrenor.bh.scheduler.starter;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.async.BundleAsyncContext;
import com.jalrenor.bh.listener.BundleContextCreatedListener;
import com.jalrenor.bh.scheduler.manager.BundleXrayScheduleManager;
import com.jalrenor.bh.service.BundleSysConfigService;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor

public class BundleXrayStarter implements BundleContextCreatedListener {

    private final BundleSysConfigService bundleSysConfigService;
    private final BundleXrayScheduleManager bundleXrayScheduleManager;

    @Override
    public void onContextCreated() throws BundleException {
        // The enabled check runs once per event, so this class never starts the scan at any other
        // time.
        if (bundleSysConfigService.isLifecycleEnabled()) {
            bundleXrayScheduleManager.scheduleBundleXrayScan(BundleAsyncContext.asyncCtx());
        }
    }
}
