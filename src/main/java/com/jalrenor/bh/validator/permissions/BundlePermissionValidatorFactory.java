/*
 * Creates both permission validators once over the same Artifactory bridge and returns one of them
 * on each call. get() chooses by the current request's AppTrust flag. get(repoKey) chooses by the
 * repository key: a key ending in application-versions, such as p1-application-versions, selects
 * the AppTrust validator, and any other key selects the RLM one.
 */
package com.jalrenor.bh.validator.permissions;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.util.ApplicationContextUtils;

import lombok.NonNull;

public class BundlePermissionValidatorFactory {

    private final BundleRLMPermissionValidator rlmPermissionValidator;
    private final BundleAppTrustPermissionValidator appTrustPermissionValidator;

    public BundlePermissionValidatorFactory(@NonNull BundleArtifactoryConsumerBridge bridgeToArtifactory) {
        rlmPermissionValidator = new BundleRLMPermissionValidator(bridgeToArtifactory);
        appTrustPermissionValidator = new BundleAppTrustPermissionValidator(bridgeToArtifactory);
    }

    @NonNull
    public BundlePermissionValidator get() {
        return ApplicationContextUtils.isAppTrustRequest() ? appTrustPermissionValidator : rlmPermissionValidator;
    }

    @NonNull
    public BundlePermissionValidator get(@NonNull String repoKey) {
        return repoKey.endsWith("application-versions")
                ? appTrustPermissionValidator
                : rlmPermissionValidator;
    }
}
