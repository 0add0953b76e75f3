/*
 * Converts each stored promotion status from a raw integer to an EventStatus. migrate first reads
 * every row of release_bundle_promotion into memory through the JDBC helper that the Artifactory
 * bridge provides. It then passes each id and status pair, one at a time, to the transactional
 * helper. Because reading finishes before the first update, the select's result set is already
 * closed while rows are written. A failed update throws out of the loop and stops the rows after
 * it.
 */
package com.jalrenor.bh.migration.migrator.promotion;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.migration.BundleMigration;
import com.jalrenor.bh.migration.BundleMigrationConfig;
import com.jalrenor.bh.migration.model.PromotionStatusDeprecated;
import com.jalrenor.bh.model.enums.status.EventStatus;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

import org.apache.commons.lang3.tuple.Pair;
import org.jfrog.storage.JdbcHelper;

public class BundlePromotionStatusMigration extends BundleMigration {
    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final BundlePromotionStatusMigrationTx promotionStatusMigrationTx;

    public BundlePromotionStatusMigration(
            @NonNull BundleMigrationConfig bundleMigrationConfig,
            @NonNull BundleArtifactoryConsumerBridge bridgeToArtifactory,
            @NonNull BundlePromotionStatusMigrationTx promotionStatusMigrationTx
    ) {
        super(bundleMigrationConfig);
        this.bridgeToArtifactory = bridgeToArtifactory;
        this.promotionStatusMigrationTx = promotionStatusMigrationTx;
    }

    @Override
    protected void migrate() {
        // The list is built in full before any update, so a read error means that no row has been
        // changed yet.
        List<Pair<Long, EventStatus>> bundleIdsAndStatuses = getAllPromotionIdsAndStatusesConverted();
        bundleIdsAndStatuses.forEach(bundleIdAndStatus ->
                promotionStatusMigrationTx.migrate(bundleIdAndStatus.getLeft(), bundleIdAndStatus.getRight())
        );
    }

    @NonNull
    private List<Pair<Long, EventStatus>> getAllPromotionIdsAndStatusesConverted() {
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        List<Pair<Long, EventStatus>> promotionIdsAndStatuses = new ArrayList<>();
        try (ResultSet rs = jdbcHelper.executeSelect("SELECT promotion_id,promotion_status FROM release_bundle_promotion")) {
            while (rs.next()) {
                long promotionId = rs.getLong("promotion_id");
                int promotionStatus = rs.getInt("promotion_status");
                // The integer column is read as an ordinal of the deprecated status enum and then
                // turned into the EventStatus that is written back.
                PromotionStatusDeprecated promotionStatusDeprecated = PromotionStatusDeprecated.byOrdinal(promotionStatus);
                EventStatus eventStatus = promotionStatusDeprecated.toEventStatus();
                promotionIdsAndStatuses.add(Pair.of(promotionId, eventStatus));
            }
        } catch (SQLException e) {
            // Only the select and the row reads can fail here, because the updates run later in
            // migrate.
            throw BundleExceptionFactory.buildInternalServerException(e, "Failed to retrieve promotion status for initiating migration");
        }
        return promotionIdsAndStatuses;
    }
}
