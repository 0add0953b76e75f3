/*
 * Fills in a promotion artifact's missing package type from the configuration of the repository
 * that holds it. The repository key is read from the artifact's path, the bridge returns that
 * repository's configuration, and its package type is written back through the migration service.
 * A BundleException from the lookup leaves the artifact unchanged.
 */
package com.jalrenor.bh.migration.migrator.m12;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.dao.record.PromotionArtifactRecord;
import com.jalrenor.bh.migration.BundleMigrationService;
import com.jalrenor.bh.migration.BundleMigrationTx;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@AllArgsConstructor
public class BundlePromotionItemPackageTypeMigrationTx
        implements BundleMigrationTx<PromotionArtifactRecord> {

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final BundleMigrationService migrationService;

    /**
     * REQUIRES_NEW runs each artifact in its own new transaction, apart from any transaction the
     * caller holds.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void migrate(@NonNull PromotionArtifactRecord artifact) {

        long promotionArtifactId = artifact.getPromotionArtifactId();

        // get local/remote repo package type
        getPackageType(artifact).ifPresent(packageType -> {
            migrationService.updatePromotionArtifactPackageType(promotionArtifactId, packageType);
        });
    }

    @NonNull
    private Optional<String> getPackageType(@NonNull PromotionArtifactRecord artifact) {

        // fetch repository configuration
        String repoPath = artifact.getRepositoryPath();
        // The key is everything before the first slash, so libs-release/org/app/app.jar gives
        // libs-release; a path without a slash makes indexOf return -1 and substring throw.
        String repoKey = repoPath.substring(0, repoPath.indexOf('/'));

        try {
            return Optional.of(bridgeToArtifactory.getRepositoryConfig(repoKey).getPackageType());
        } catch (BundleException e) {
            log.warn("Failed to retrieve package type for repository: {}", repoKey);
            return Optional.empty();
        }
    }
}
