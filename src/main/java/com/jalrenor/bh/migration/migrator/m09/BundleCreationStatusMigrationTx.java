/*
 * Converts each V1 bundle status to an EventStatus and stores it for that bundle, in a new
 * transaction per bundle. PENDING and REJECTED are reported with an error log naming the bundle's
 * name and version and its creation value. Logging does not stop the conversion and update, which
 * run for every status.
 */
package com.jalrenor.bh.migration.migrator.m09;

import com.jalrenor.bh.migration.BundleMigrationService;
import com.jalrenor.bh.migration.BundleMigrationTx;
import com.jalrenor.bh.migration.model.record.BundleRecordV1;
import com.jalrenor.bh.migration.model.record.BundleStatusV1;
import com.jalrenor.bh.model.enums.status.EventStatus;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@AllArgsConstructor
public class BundleCreationStatusMigrationTx
        implements BundleMigrationTx<BundleRecordV1> {

    private final BundleMigrationService migrationService;


    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Override
    public void migrate(@NonNull BundleRecordV1 bundle) {
        BundleStatusV1 status = bundle.getStatus();
        // Don't expect any PENDING or REJECTED statuses
        if (status == BundleStatusV1.PENDING || status == BundleStatusV1.REJECTED) {
            logUnexpectedBundleStatus(bundle);
        }
        // Conversion is left to the status enum's toEventStatus; bundles logged above as
        // unexpected are still converted and saved here.
        EventStatus eventStatus = bundle.getStatus().toEventStatus();
        migrationService.updateBundleStatus(bundle.getBundleId(), eventStatus);
    }

    /**
     * The name-and-version string is built from the bundle's version context only for this
     * message; created is logged as the raw long value.
     */
    private void logUnexpectedBundleStatus(@NonNull BundleRecordV1 bundle) {
        long created = bundle.getCreatedAt();
        String bundlePath = bundle.toBundleVersionContext().getNameAndVersion();
        log.error("Unexpected status: {} during migration of {}, created: {}",
                bundle.getStatus(), bundlePath, created);
    }
}
