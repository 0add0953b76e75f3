/*
 * Writes one audit entry for a deprecated bundle record. The entry carries over the record's
 * bundle id, creator and creation time, and maps the old bundle status to an audit event status.
 * The status mapping is public and can be used on its own.
 */
package com.jalrenor.bh.migration.migrator.audit;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.migration.model.BundleRecordDeprecated;
import com.jalrenor.bh.migration.model.BundleStatusDeprecated;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.service.dao.BundleRecordService;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import static com.jalrenor.bh.acl.error.factory.BundleExceptionFactory.buildNotImplementedException;

@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@AllArgsConstructor
public class BundleAuditMigrationTx {

    BundleRecordService bundleRecordService;

    /**
     * REQUIRES_NEW gives each call its own transaction, which commits or rolls back independently
     * of any surrounding one. The annotation only takes effect when the method is called on the
     * Spring-managed bean from outside it.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void migrate(@NonNull BundleRecordDeprecated bundleRecord) throws BundleException {
        bundleRecordService.auditBundle(
            bundleRecord.getBundleId(),
            toAuditEventStatus(bundleRecord.getStatus()),
            bundleRecord.getCreatedBy(),
            bundleRecord.getCreatedAt()
        );
    }

    @NonNull
    public EventStatus toAuditEventStatus(BundleStatusDeprecated bundleStatus) {
        return switch (bundleStatus) {
            case PROCESSING -> EventStatus.STARTED;
            case FAILED -> EventStatus.FAILED;
            case COMPLETED -> EventStatus.COMPLETED;
            case DELETING -> EventStatus.DELETING;
            case UNVERIFIED -> EventStatus.UNVERIFIED;
            // PENDING and REJECTED have no audit event status, so they throw a not-implemented
            // exception and this record is not audited. A null status makes the switch throw
            // NullPointerException.
            case PENDING, REJECTED -> throw buildNotImplementedException(bundleStatus.name());
        };
    }
}
