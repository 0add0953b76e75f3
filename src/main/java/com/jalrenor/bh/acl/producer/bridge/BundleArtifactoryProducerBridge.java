/*
 * Declares the calls the host makes into this module: a startup hook, scheduled jobs, hooks around
 * storage creation and deletion, federated event publishing, event domain listings and a bundle
 * name lookup. BundleException is a RuntimeException, so it can escape from any of these methods,
 * not only those that declare it.
 */
package com.jalrenor.bh.acl.producer.bridge;

import com.jalrenor.bh.acl.consumer.model.BundleFileInfo;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.producer.model.BundleEventDomainInfo;

import java.util.List;

/**
 * This module's entry points for the host (Artifactory): context start, scheduled jobs, storage events and
 * event domain information.
 */
public interface BundleArtifactoryProducerBridge {

    void onContextCreated() throws BundleException;

    void cleanBundleRecords();

    void indexBundles();

    void handleXrayPendingPromotions();

    void startBundleMigrations();

    void assertDeleteRepoAllowed(String repoKey) throws BundleException;

    List<String> afterCreate(BundleFileInfo currInfo, BundleFileInfo originalInfo) throws BundleException;

    /**
     * beforeDelete and afterDelete take the same repo path and are called before and after a
     * deletion.
     */
    void beforeDelete(String repoPath) throws BundleException;

    void afterDelete(String repoPath) throws BundleException;

    void validateNoAssociatedPromotions(String repoPath, String sha256) throws BundleException;

    void publishBundleDeletedFederatedEvent(String repoPath);

    void publishDistributionFederatedEvent(String repoPath);

    void publishDistributionDeletedFederatedEvent(String repoPath);

    List<BundleEventDomainInfo> getBundleEventDomainsInfo();

    List<BundleEventDomainInfo> getBundleInternalEventDomainsInfo();

    List<String> getBundleNames(List<String> repoKeys) throws BundleException;
}
