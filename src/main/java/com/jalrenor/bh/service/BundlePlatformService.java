/*
 * Exposes the running Artifactory version and the service id by passing each call straight to the
 * consumer bridge, keeping no state of its own.
 */
package com.jalrenor.bh.service;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.consumer.model.BundleArtifactoryVersion;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class BundlePlatformService {

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;

    @NonNull
    public BundleArtifactoryVersion getRunningVersion() {
        return bridgeToArtifactory.getRunningVersion();
    }

    @NonNull
    public String getServiceId() {
        return bridgeToArtifactory.getServiceId();
    }
}
