/*
 * Asks the Artifactory bridge to schedule the Release Bundle migration job on an async thread and
 * logs a BundleException instead of rethrowing it.
 */
package com.jalrenor.bh.scheduler.manager;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.async.BundleAsyncContext;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.artifactory.async.Async;

/**
 * Service class for handling Release Bundles migrations.
 *
 */
@Slf4j
@AllArgsConstructor(onConstructor_ = @ConstructorProperties("bridgeToArtifactory"))
public class BundleMigrationManager {
    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;

    @Async
    public void scheduleBundleMigrations(@NonNull BundleAsyncContext asyncContext) {
        // The thread markers from the caller's context are restored for the duration of the call
        // and released when the try-with-resources closes.
        try (BundleAsyncContext.BundleAsyncContextClosable closable = asyncContext.repopulateThreadMarkers()) {
            bridgeToArtifactory.scheduleBundleMigrations();
        } catch (BundleException e) {
            log.error("Failed to start scheduler job for Bundle promotion descriptor migration", e);
        }
    }

}
