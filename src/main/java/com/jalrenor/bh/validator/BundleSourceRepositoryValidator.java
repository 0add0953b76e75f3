/*
 * Collects, rather than throws, one bad-request error for each source repository that
 * BundleRepoUtils rejects by repository type or by package type. Each repository's configuration
 * is looked up through the Artifactory bridge.
 */
package com.jalrenor.bh.validator;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.consumer.model.BundleRepoConfig;
import com.jalrenor.bh.acl.consumer.model.BundleSourceItem;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.acl.error.group.BundleGroupedErrors;
import com.jalrenor.bh.util.BundleRepoUtils;

import java.util.Set;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Refuses source items that come from repositories whose type (remote) or package type (release bundles, build info,
 * pipe info) may not be a Release Bundle source.
 */
@RequiredArgsConstructor
public class BundleSourceRepositoryValidator {

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;

    public void validateRepositoryType(@NonNull Set<BundleSourceItem> sourceItems, @NonNull BundleGroupedErrors errors) {
        // distinct() makes one config lookup per repository key, so ten items from one repository
        // give at most one error.
        sourceItems.stream().map(BundleSourceItem::getSourceRepositoryKey).distinct().forEach(repoKey -> {
            BundleRepoConfig repoConfig = bridgeToArtifactory.getRepositoryConfig(repoKey);
            if (!BundleRepoUtils.isSupportedRepoType(repoConfig) || !BundleRepoUtils.isSupportedPackageType(repoConfig)) {
                // errors.add can itself throw when the group is fail-fast or has reached its
                // limit, as the error tests show, and that ends the loop at this repository.
                errors.add(BundleExceptionFactory.buildBadRequestException(
                        "Invalid source repository: %s; unsupported repository type: %s or package type: %s",
                        repoKey, repoConfig.getRepoType(), repoConfig.getPackageType()));
            }
        });
    }
}
