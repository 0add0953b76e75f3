/*
 * Rewrites each release bundle's stored status from an old integer value to an EventStatus. The
 * migrate step first reads every row of release_bundle through the JDBC helper taken from the
 * bridge and converts each integer with BundleStatusDeprecated.byOrdinal and toEventStatus. Only
 * after the whole result set has been read and closed does it hand each id and status pair, in row
 * order, to the helper class, whose method is annotated to start a new transaction per bundle. A
 * failure partway through therefore leaves the bundles handled before it updated.
 */
package com.jalrenor.bh.migration.migrator.bundle;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.migration.BundleMigration;
import com.jalrenor.bh.migration.BundleMigrationConfig;
import com.jalrenor.bh.migration.model.BundleStatusDeprecated;
import com.jalrenor.bh.model.enums.status.EventStatus;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

import org.apache.commons.lang3.tuple.Pair;
import org.jfrog.storage.JdbcHelper;

/**
 * Update Release Bundle status value from the deprecated status to the event status, based on a manual mapping.<br>
 */
public class BundleCreationStatusMigration extends BundleMigration {

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final BundleCreationStatusMigrationTx creationStatusMigrationTx;

    public BundleCreationStatusMigration(
        @NonNull BundleMigrationConfig bundleMigrationConfig,
        @NonNull BundleArtifactoryConsumerBridge bridgeToArtifactory,
        @NonNull BundleCreationStatusMigrationTx creationStatusMigrationTx
    ) {
        super(bundleMigrationConfig);
        this.bridgeToArtifactory = bridgeToArtifactory;
        this.creationStatusMigrationTx = creationStatusMigrationTx;
    }

    @Override
    protected void migrate() {
        // All conversions are collected before anything is written, so if converting any row
        // throws, no bundle status has been changed yet.
        List<Pair<Long, EventStatus>> bundleIdsAndStatuses = getAllBundleIdsAndStatusesConverted();
        bundleIdsAndStatuses.forEach(bundleIdAndStatus ->
                creationStatusMigrationTx.migrate(bundleIdAndStatus.getLeft(), bundleIdAndStatus.getRight()));
    }

    @NonNull
    private List<Pair<Long, EventStatus>> getAllBundleIdsAndStatusesConverted() {
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        List<Pair<Long, EventStatus>> bundleIdsAndStatuses = new ArrayList<>();

        // The empty Object array binds no parameters; try-with-resources closes the result set
        // even when a conversion throws inside the loop.
        try (ResultSet rs = jdbcHelper.executeSelect("SELECT bundle_id,bundle_status FROM release_bundle", new Object[0])) {
            while (rs.next()) {
                long bundleId = rs.getLong("bundle_id");
                int bundleStatusOrdinal = rs.getInt("bundle_status");

                // The stored integer goes through the deprecated enum before it becomes an
                // EventStatus; nothing here checks the value, so byOrdinal decides what happens on
                // an integer it does not know.
                BundleStatusDeprecated bundleStatus = BundleStatusDeprecated.byOrdinal(bundleStatusOrdinal);
                EventStatus eventStatus = bundleStatus.toEventStatus();

                bundleIdsAndStatuses.add(Pair.of(bundleId, eventStatus));
            }
        } catch (SQLException e) {
            // A SQLException from the select or from reading a column is rethrown as an internal
            // server error, which ends the run before any update.
            throw BundleExceptionFactory.buildInternalServerException(e,
                    "Failed to retrieve Release Bundles statues for initiating migration");
        }

        return bundleIdsAndStatuses;
    }
}
