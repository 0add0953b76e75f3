package com.jalrenor.bh.scheduler.starter;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.listener.BundleContextCreatedListener;
import com.jalrenor.bh.metrics.provider.BundleCallHomeProvider;
import com.jalrenor.bh.service.BundleSysConfigService;

import java.util.Timer;
import java.util.TimerTask;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Runs once per context creation; calling onContextCreated again would schedule a second report
 * task on the same timer.
 */
@RequiredArgsConstructor
public class BundleCallHomeStarter implements BundleContextCreatedListener {

    private final BundleSysConfigService bundleSysConfigService;
    private final BundleCallHomeProvider bundleCallHomeProvider;
    /**
     * java.util.Timer runs every task on one background thread. An unchecked exception thrown from
     * a task ends that thread, and no later report is sent.
     */
    private final Timer timer = new Timer();

    /**
     * On context creation schedule a daily call home report (if Release Lifecycle is enabled in {@link BundleSysConfigService})
     */
    @Override
    public void onContextCreated() throws BundleException {
        if (bundleSysConfigService.isLifecycleEnabled()) {

            // The initial delay is 12 hours, then the report is sent once a day
            long initialInvocationDelay = 43200000L;

            // Timer.schedule with a period is fixed-delay: each run starts PERIOD_MILLIS after the
            // previous run actually started, so a late run pushes later ones back.
            timer.schedule(buildTimerTask(), initialInvocationDelay, BundleCallHomeProvider.PERIOD_MILLIS);
        }
    }

    @NonNull
    private TimerTask buildTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                bundleCallHomeProvider.submitCallHomeReport();
            }
        };
    }
}
