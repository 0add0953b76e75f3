/*
 * Selects existing PROMOTION audits that still carry a legacy context and pairs them with an
 * injected per-record transaction for the BundleMigration base class, so that promotion creation
 * timestamps can be filled into those contexts. Only the subject type filter is chosen here, and
 * the migration service decides which audits match.
 */
package com.jalrenor.bh.migration.migrator.m05;

import static com.jalrenor.bh.model.enums.type.AuditSubjectType.PROMOTION;

import com.jalrenor.bh.dao.record.AuditRecord;
import com.jalrenor.bh.migration.BundleMigration;
import com.jalrenor.bh.migration.BundleMigrationConfig;
import com.jalrenor.bh.migration.BundleMigrationService;
import com.jalrenor.bh.migration.BundleMigrationTx;

import java.util.List;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

/**
 * audit migration adding the promotion creation timestamp to the context of promotion audits
 */
@Slf4j
public class BundlePromotionTimestampAuditMigration extends BundleMigration<AuditRecord> {


    private final BundleMigrationTx<AuditRecord> migrationTx;
    private final BundleMigrationService migrationService;

    public BundlePromotionTimestampAuditMigration(
            @NonNull BundleMigrationTx<AuditRecord> migrationTx,
            @NonNull BundleMigrationService migrationService,
            @NonNull BundleMigrationConfig migrationConfig) {
        super(migrationConfig);

        this.migrationTx = migrationTx;
        this.migrationService = migrationService;
    }

    @Override
    protected @NonNull List<AuditRecord> getMigrationItems() {

        // Passing PROMOTION limits the list to promotion audits, whose subject reference the
        // paired transaction parses as a number.
        return migrationService.getAuditsWithLegacyContext(PROMOTION);
    }

    @Override
    public BundleMigrationTx<AuditRecord> getMigrationTx() {

        return migrationTx;
    }
}
