/*
 * Updates one bundle's status through the DAO in a method annotated to start a new transaction, so
 * each bundle commits or rolls back on its own, and rethrows a SQLException as an internal server
 * error.
 */
package com.jalrenor.bh.migration.migrator.bundle;

import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.dao.BundleRecordDao;
import com.jalrenor.bh.model.enums.status.EventStatus;

import java.sql.SQLException;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@AllArgsConstructor
public class BundleCreationStatusMigrationTx {

    private final BundleRecordDao bundleRecordDao;

    /**
     * Migrate single Release Bundle
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void migrate(long bundleId, @NonNull EventStatus status) {
        try {
            bundleRecordDao.updateBundleRecordStatus(bundleId, status);
        } catch (SQLException ex) {
            // The two placeholders take the status first and then the bundle id, matching the
            // argument order.
            throw BundleExceptionFactory.buildInternalServerException(ex,
                    "Failed to update Release Bundles status %s for bundle id %s during migration", status, bundleId);
        }
    }
}
