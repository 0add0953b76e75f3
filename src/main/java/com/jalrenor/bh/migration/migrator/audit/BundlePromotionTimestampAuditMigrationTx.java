/*
 * Writes one audit record's context map back to its release_bundle_audit row, keyed by the
 * record's audit id, using the deprecated DAO helper.
 */
package com.jalrenor.bh.migration.migrator.audit;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.dao.record.AuditRecord;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import static lombok.AccessLevel.PRIVATE;

@AllArgsConstructor
@FieldDefaults(makeFinal = true, level = PRIVATE)
public class BundlePromotionTimestampAuditMigrationTx {

    BundleArtifactoryConsumerBridge bridgeToArtifactory;

    /**
     * REQUIRES_NEW commits each row separately, so rows updated before a failing one stay
     * committed. The annotation only takes effect when the method is called on this bean from
     * another object.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void migrate(@NonNull AuditRecord auditRecord) throws BundleException {
        BundleAuditRecordDaoUtilsDeprecated.updateAuditRecordsOldContext(
            bridgeToArtifactory,
            auditRecord.getContext(),
            auditRecord.getAuditId()
        );
    }
}
