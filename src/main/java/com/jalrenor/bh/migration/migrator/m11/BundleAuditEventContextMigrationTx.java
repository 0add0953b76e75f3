/*
 * Rewrites one audit record's context as snake_case JSON and saves that string back by audit id,
 * inside a new transaction per record.
 */
package com.jalrenor.bh.migration.migrator.m11;

import com.jalrenor.bh.dao.record.AuditRecord;
import com.jalrenor.bh.migration.BundleMigrationService;
import com.jalrenor.bh.migration.BundleMigrationTx;
import com.jalrenor.bh.util.BundleJsonUtils;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@AllArgsConstructor
public class BundleAuditEventContextMigrationTx
        implements BundleMigrationTx<AuditRecord> {

    private final BundleMigrationService migrationService;


    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Override
    public void migrate(@NonNull AuditRecord auditRecord) {
        // The context is serialized as loaded; the migration that lists these audits has already
        // removed those with a null context.
        String contextJson = BundleJsonUtils.writeJsonSnakeCase(auditRecord.getContext());
        migrationService.updateAuditWithEventContext(auditRecord.getAuditId(), contextJson);
    }
}
