package com.jalrenor.bh.scheduler.starter;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.async.BundleAsyncContext;
import com.jalrenor.bh.listener.BundleContextCreatedListener;
import com.jalrenor.bh.migration.BundleMigrationConfig;
import com.jalrenor.bh.scheduler.manager.BundleMigrationManager;
import com.jalrenor.bh.service.BundleSysConfigService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@RequiredArgsConstructor
@Slf4j
public class BundleMigrationStarter implements BundleContextCreatedListener {

    private final BundleSysConfigService bundleSysConfigService;
    private final BundleMigrationManager bundleMigrationManager;
    private final BundleMigrationConfig migrationConfig;

    /**
     * Start the migration process. The migrations are scheduled asynchronously.
     * <p>
     * If Release Lifecycle is disabled or if there are no incomplete migrations AKA all existing bundles are up2date,
     * migration will be skipped
     */
    @Override
    public void onContextCreated() throws BundleException {
        // Release Lifecycle is disabled - nothing to do.
        if (!bundleSysConfigService.isLifecycleEnabled()) {
            log.info("Release Lifecycle migration is skipped (disabled)");
            return;
        }

        // Nothing to migrate - all bundles are up2date.
        if (!migrationConfig.hasIncompleteMigrations()) {
            log.info("Release Lifecycle migration is skipped (nothing to migrate)");
            return;
        }

        // Both checks passed. Migrations are only scheduled here; this method returns without
        // waiting for them to run.
        bundleMigrationManager.scheduleBundleMigrations(BundleAsyncContext.asyncCtx());
    }
}
