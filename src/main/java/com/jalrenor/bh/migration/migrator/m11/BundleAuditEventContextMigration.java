/*
 * Gathers the audit records for the m11 context migration across every audit subject type. It asks
 * the migration service for audits with legacy context once per AuditSubjectType value and joins
 * the results into one list. Records whose context is null are dropped, so the transaction step
 * gets only audits with a context to serialize.
 */
package com.jalrenor.bh.migration.migrator.m11;

import com.jalrenor.bh.dao.record.AuditRecord;
import com.jalrenor.bh.migration.BundleMigration;
import com.jalrenor.bh.migration.BundleMigrationConfig;
import com.jalrenor.bh.migration.BundleMigrationService;
import com.jalrenor.bh.migration.BundleMigrationTx;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.NonNull;

public class BundleAuditEventContextMigration extends BundleMigration<AuditRecord> {

    @Getter
    private final BundleMigrationTx<AuditRecord> migrationTx;
    private final BundleMigrationService migrationService;

    public BundleAuditEventContextMigration(
            @NonNull BundleMigrationTx<AuditRecord> migrationTx,
            @NonNull BundleMigrationService migrationService,
            @NonNull BundleMigrationConfig migrationConfig) {
        super(migrationConfig);
        this.migrationTx = migrationTx;
        this.migrationService = migrationService;
    }

    @NonNull
    @Override
    protected List<AuditRecord> getMigrationItems() {
        // Order follows the enum's declaration order, then each query's own order; an audit
        // returned for two types would appear twice, as nothing removes duplicates.
        return Arrays.stream(AuditSubjectType.values())
                .flatMap(subjectType -> migrationService.getAuditsWithLegacyContext(subjectType).stream())
                .filter(audit -> Objects.nonNull(audit.getContext()))
                .toList();
    }
}
