/*
 * Writes the converted status of one promotion through the record DAO and turns an SQLException
 * into an internal server exception that names the status and the id.
 */
package com.jalrenor.bh.migration.migrator.promotion;

import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.dao.BundlePromotionRecordDao;
import com.jalrenor.bh.model.enums.status.EventStatus;

import java.sql.SQLException;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
public class BundlePromotionStatusMigrationTx {

    private final BundlePromotionRecordDao promotionRecordDao;

    /**
     * REQUIRES_NEW asks for a separate transaction on each call, so each promotion's update
     * commits or rolls back on its own.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void migrate(long promotionId, @NonNull EventStatus status) {
        try {
            promotionRecordDao.updatePromotionRecordStatus(promotionId, status);
        } catch (SQLException ex) {
            throw BundleExceptionFactory.buildInternalServerException(ex,
                    "Failed to update bundle promotion status %s for promotion id %s during migration",
                    status, promotionId);
        }
    }
}
