/*
 * Backfills the package type of promotion item rows. migrate walks every row of
 * release_bundle_promotion_item through one open result set. It maps each row with the DAO's row
 * mapper and hands the record to the transactional helper, which looks up the repository and
 * updates that row. Unlike the status migration, the rows are not collected first, so the select
 * stays open while the updates run.
 */
package com.jalrenor.bh.migration.migrator.promotion.item;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.dao.BundlePromotionArtifactRecordDao;
import com.jalrenor.bh.dao.record.PromotionArtifactRecord;
import com.jalrenor.bh.migration.BundleMigration;
import com.jalrenor.bh.migration.BundleMigrationConfig;

import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.NonNull;

import org.jfrog.storage.JdbcHelper;

public class BundlePackageTypePromotionItemMigration extends BundleMigration {

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final BundlePackageTypePromotionItemMigrationTx packageTypePromotionItemMigrationTx;

    public BundlePackageTypePromotionItemMigration(
            @NonNull BundleMigrationConfig bundleMigrationConfig,
            @NonNull BundleArtifactoryConsumerBridge bridgeToArtifactory,
            @NonNull BundlePackageTypePromotionItemMigrationTx packageTypePromotionItemMigrationTx
    ) {
        super(bundleMigrationConfig);
        this.bridgeToArtifactory = bridgeToArtifactory;
        this.packageTypePromotionItemMigrationTx = packageTypePromotionItemMigrationTx;
    }

    @Override
    protected void migrate() {
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        try (ResultSet resultSet = jdbcHelper.executeSelect(" SELECT * FROM release_bundle_promotion_item")) {
            while (resultSet.next()) {
                // Mapping happens here, so the helper gets a ready record and never reads from the
                // result set.
                PromotionArtifactRecord artifactRecord = BundlePromotionArtifactRecordDao.mapPromotionArtifactRecord(resultSet);
                packageTypePromotionItemMigrationTx.migrate(artifactRecord);
            }
        } catch (SQLException e) {
            // Only SQL errors from the select or the row mapping are wrapped here. Exceptions that
            // the helper throws are already built by the factory and pass through this catch
            // unchanged.
            throw BundleExceptionFactory.buildInternalServerException(e, "Failed to complete package type migration " +
                    "to release_bundle_promotion_item");
        }
    }
}
