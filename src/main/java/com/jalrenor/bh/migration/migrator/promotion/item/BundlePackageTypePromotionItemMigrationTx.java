package com.jalrenor.bh.migration.migrator.promotion.item;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.consumer.model.BundleRepoConfig;
import com.jalrenor.bh.acl.error.BundleInternalServerException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.dao.record.PromotionArtifactRecord;

import java.sql.SQLException;
import java.util.Optional;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Fills in the package type of release bundle promotion items from the configuration of their repository.
 * This is performed with best-effort.
 */
@Slf4j
@RequiredArgsConstructor
public class BundlePackageTypePromotionItemMigrationTx {

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;

    /**
     * Runs in its own transaction so each item's update commits or fails independently of the
     * other items.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void migrate(@NonNull PromotionArtifactRecord artifactRecord) {
        Optional<String> packageType = getPackageType(artifactRecord);
        // Best effort: an item whose repository config cannot be fetched is left unchanged and the
        // migration moves on to the next item.
        if (packageType.isEmpty()) {
            return;
        }
        try {
            bridgeToArtifactory.getJdbcHelper()
                    .executeUpdate("""
                                    UPDATE release_bundle_promotion_item
                                    SET package_type = ?
                                    WHERE promotion_artifact_id = ?
                                    """,
                            packageType.get(),
                            artifactRecord.getPromotionArtifactId()
                    );
        } catch (SQLException e) {
            throw BundleExceptionFactory.buildInternalServerException(e, "Failed to execute update for migration of " +
                            "package type to release_bundle_promotion_item for" +
                            "promotion_artifact_id: %s",
                    artifactRecord.getPromotionArtifactId()
            );
        }
    }

    @NonNull
    private Optional<String> getPackageType(@NonNull PromotionArtifactRecord artifactRecord) {
        // Extract the repository key and path from the artifact record
        String repoPath = artifactRecord.getRepositoryPath();

        // The repository key is everything before the first '/', e.g. "libs-local/org/a.jar" gives
        // "libs-local". A path without '/' makes indexOf return -1 and substring throw, which is
        // not caught here.
        String repoKey = repoPath.substring(0, repoPath.indexOf('/'));

        try {
            // Fetch the repository configuration using the bridge to Artifactory
            BundleRepoConfig repoConfig = bridgeToArtifactory.getRepositoryConfig(repoKey);
            // Extract and return the package type from the repository configuration
            return Optional.of(repoConfig.getPackageType());
        } catch (BundleInternalServerException e) {
            // Log a warning if the package type retrieval fails
            log.warn("Failed to retrieve package type for repository: {}", repoKey);
            return Optional.empty();
        }
    }
}
