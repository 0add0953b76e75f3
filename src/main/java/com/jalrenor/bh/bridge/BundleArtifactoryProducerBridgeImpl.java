/*
 * Implements the producer bridge mostly by forwarding calls unchanged to injected collaborators.
 * Storage events and federated publishing go to the storage event listener, and the scheduled jobs
 * go to the cleanup, Xray, promotion Xray and migration handlers. Bundle name lookups go to the
 * record service. Only the event domain query adds logic of its own, consulting the entitlement
 * service. Beyond the injected collaborators the class keeps no state.
 */
package com.jalrenor.bh.bridge;

import com.jalrenor.bh.acl.consumer.model.BundleFileInfo;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.producer.bridge.BundleArtifactoryProducerBridge;
import com.jalrenor.bh.acl.producer.model.BundleEventDomainInfo;
import com.jalrenor.bh.listener.BundleContextCreatedListener;
import com.jalrenor.bh.listener.BundleStorageEventListener;
import com.jalrenor.bh.migration.BundleMigrationHandler;
import com.jalrenor.bh.scheduler.handler.BundlePromotionXrayHandler;
import com.jalrenor.bh.scheduler.handler.BundleXrayHandler;
import com.jalrenor.bh.service.BundleCleanupService;
import com.jalrenor.bh.service.BundleEntitlementService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.service.webhook.BundleEventDomainsInfo;
import com.jalrenor.bh.service.webhook.BundleInternalEventDomainsInfo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

/**
 * Implementation of the Artifactory producer bridge.
 * <p>
 * Delegates to the appropriate handlers/services.
 */
@Slf4j
@AllArgsConstructor
public class BundleArtifactoryProducerBridgeImpl implements BundleArtifactoryProducerBridge {

    private final BundleRecordService bundleRecordService;
    private final BundleCleanupService bundleCleanupService;
    private final BundleXrayHandler bundleXrayHandler;
    private final BundlePromotionXrayHandler bundlePromotionXrayHandler;
    private final BundleStorageEventListener bundleStorageEventListener;
    private final BundleMigrationHandler bundleMigrationHandler;
    /**
     * Every listener is called on context creation, in list order.
     */
    private final List<BundleContextCreatedListener> contextCreatedListeners;
    /**
     * Used only to decide whether getBundleEventDomainsInfo returns any domains.
     */
    private final BundleEntitlementService bundleEntitlementService;

    @Override
    public void onContextCreated() throws BundleException {
        // If a listener throws, the loop ends there and the listeners after it in the list are not
        // called.
        contextCreatedListeners.forEach(BundleContextCreatedListener::onContextCreated);
    }

    @Override
    public void cleanBundleRecords() {
        bundleCleanupService.cleanBundleRecords();
    }

    @Override
    public void indexBundles() {
        bundleXrayHandler.indexBundles();
    }

    @Override
    public void handleXrayPendingPromotions() {
        bundlePromotionXrayHandler.handleXrayPendingPromotions();
    }

    @Override
    public void startBundleMigrations() {
        bundleMigrationHandler.runMigrations();
    }

    @Override
    public void assertDeleteRepoAllowed(@NonNull String repoKey) throws BundleException {
        // The outcome is signalled only by whether the listener throws; a normal return lets the
        // caller go on.
        bundleStorageEventListener.assertDeleteRepoAllowed(repoKey);
    }

    @Override
    public @NonNull List<String> afterCreate(@NonNull BundleFileInfo currInfo,
                                             @NonNull BundleFileInfo originalInfo) throws BundleException {
        // Returns the listener's list as is, without copying or filtering it.
        return bundleStorageEventListener.afterCreate(currInfo, originalInfo);
    }

    @Override
    public void beforeDelete(@NonNull String repoPath) throws BundleException {
        bundleStorageEventListener.beforeDelete(repoPath);
    }

    @Override
    public void afterDelete(@NonNull String repoPath) throws BundleException {
        bundleStorageEventListener.afterDelete(repoPath);
    }

    @Override
    public void validateNoAssociatedPromotions(@NonNull String repoPath,
                                               @NonNull String sha256) throws BundleException {
        // Both the path and the sha256 are passed through unchanged for the listener to check.
        bundleStorageEventListener.validateNoAssociatedPromotions(repoPath, sha256);
    }

    @Override
    public void publishBundleDeletedFederatedEvent(@NonNull String repoPath) {
        bundleStorageEventListener.publishBundleDeletedFederatedEvent(repoPath);
    }

    @Override
    public void publishDistributionFederatedEvent(@NonNull String repoPath) {
        bundleStorageEventListener.publishDistributionFederatedEvent(repoPath);
    }

    @Override
    public void publishDistributionDeletedFederatedEvent(@NonNull String repoPath) {
        bundleStorageEventListener.publishDistributionDeletedFederatedEvent(repoPath);
    }

    @Override
    public @NonNull List<BundleEventDomainInfo> getBundleEventDomainsInfo() {
        // When the entitlement service reports edge, the answer is an empty immutable list and no
        // domains are exposed.
        if (bundleEntitlementService.isEdge()) {
            return List.of();
        }
        // Returns the shared SUPPORTED_DOMAIN_INFOS list itself, not a copy.
        return BundleEventDomainsInfo.SUPPORTED_DOMAIN_INFOS;
    }

    @Override
    public @NonNull List<BundleEventDomainInfo> getBundleInternalEventDomainsInfo() {
        // Unlike the public domains, the internal domains are returned without any edge check.
        return BundleInternalEventDomainsInfo.SUPPORTED_INTERNAL_DOMAIN_INFOS;
    }

    @Override
    public @NonNull List<String> getBundleNames(@NonNull List<String> repoKeys) throws BundleException {
        // Lookup errors surface as the record service's BundleException.
        return bundleRecordService.getBundleNames(repoKeys);
    }
}
