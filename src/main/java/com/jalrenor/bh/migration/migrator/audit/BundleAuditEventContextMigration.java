/*
 * Rewrites stored audit event contexts. For every audit subject type it loads audit records
 * through the deprecated helper that reads the old context format, drops those without a context,
 * and hands each remaining record to the transaction helper, which stores the context as
 * snake-case JSON. Records are handled one at a time, so an exception from the helper ends the
 * loop and later records are not visited.
 */
package com.jalrenor.bh.migration.migrator.audit;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.dao.record.AuditRecord;
import com.jalrenor.bh.migration.BundleMigration;
import com.jalrenor.bh.migration.BundleMigrationConfig;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;

import java.util.Arrays;
import java.util.List;

import lombok.NonNull;

public class BundleAuditEventContextMigration extends BundleMigration {

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final BundleAuditEventContextMigrationTx bundleAuditEventContextMigrationTx;

    public BundleAuditEventContextMigration(@NonNull BundleMigrationConfig bundleMigrationConfig,
                                   @NonNull BundleArtifactoryConsumerBridge bridgeToArtifactory,
                                   @NonNull BundleAuditEventContextMigrationTx bundleAuditEventContextMigrationTx) {
        super(bundleMigrationConfig);
        this.bridgeToArtifactory = bridgeToArtifactory;
        this.bundleAuditEventContextMigrationTx = bundleAuditEventContextMigrationTx;
    }

    @Override
    protected void migrate() {
        // Looping over AuditSubjectType.values() runs one query per subject type, including any
        // type added to the enum later.
        Arrays.stream(AuditSubjectType.values())
                .forEach(subjectType -> {
                    List<AuditRecord> auditRecords = BundleAuditRecordDaoUtilsDeprecated.getAuditRecordsOldContext(bridgeToArtifactory.getJdbcHelper(), subjectType);
                    auditRecords.stream()
                            .filter(auditRecord -> auditRecord.getContext() != null)
                            .forEach(bundleAuditEventContextMigrationTx::migrate);
                });
    }
}
