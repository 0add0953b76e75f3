/*
 * Runs the statistics registry's queries on a background timer, at an interval read from system
 * config, if Release Lifecycle is enabled when the context is created.
 */
package com.jalrenor.bh.scheduler.starter;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.listener.BundleContextCreatedListener;
import com.jalrenor.bh.metrics.BundleStatisticsRegistry;
import com.jalrenor.bh.service.BundleSysConfigService;

import java.util.Timer;
import java.util.TimerTask;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class BundleStatisticsStarter implements BundleContextCreatedListener {

    private final BundleSysConfigService bundleSysConfigService;
    private final BundleStatisticsRegistry bundleStatisticsRegistry;
    /**
     * A java.util.Timer runs its tasks on one thread, and an uncaught exception from a task
     * cancels the timer, which stops all later query runs.
     */
    private final Timer timer = new Timer();

    @Override
    public void onContextCreated() throws BundleException {
        if (bundleSysConfigService.isLifecycleEnabled()) {
            // The interval is both the first delay and the fixed-delay period, so with 60000 ms
            // the first run comes after 60 s and later runs come about 60 s apart; a zero or
            // negative period makes schedule throw.
            timer.schedule(
                    buildTimerTask(),
                    bundleSysConfigService.getDbMetricsIntervalMillis(),
                    bundleSysConfigService.getDbMetricsIntervalMillis());
        }
    }

    @NonNull
    private TimerTask buildTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                bundleStatisticsRegistry.runQueries();
            }
        };
    }
}
