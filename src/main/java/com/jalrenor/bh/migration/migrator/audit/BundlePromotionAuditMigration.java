/*
 * Creates audit rows for release bundle promotions that do not have a PROMOTION audit row yet. One
 * query joins release_bundle_promotion to release_bundle_audit and keeps only the promotions with
 * no match. The audit's text subject reference is cast to a number for the join, using syntax
 * chosen for the database in use. Each selected record goes to BundlePromotionAuditMigrationTx,
 * which writes its audit entry in its own transaction, so entries written before a failure stay
 * committed.
 */
package com.jalrenor.bh.migration.migrator.audit;

import com.google.common.collect.Lists;
import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.migration.BundleMigration;
import com.jalrenor.bh.migration.BundleMigrationConfig;
import com.jalrenor.bh.migration.model.PromotionRecordDeprecated;
import com.jalrenor.bh.migration.model.PromotionStatusDeprecated;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;

import static com.jalrenor.bh.acl.error.factory.BundleExceptionFactory.buildInternalServerException;

@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@Slf4j
public class BundlePromotionAuditMigration extends BundleMigration {

    BundleArtifactoryConsumerBridge bridgeToArtifactory;

    BundlePromotionAuditMigrationTx bundlePromotionAuditMigrationTx;

    public BundlePromotionAuditMigration(
        @NonNull BundleArtifactoryConsumerBridge bridgeToArtifactory,
        @NonNull BundlePromotionAuditMigrationTx bundlePromotionAuditMigrationTx,
        @NonNull BundleMigrationConfig bundleMigrationConfig
    ) {
        super(bundleMigrationConfig);
        this.bridgeToArtifactory = bridgeToArtifactory;
        this.bundlePromotionAuditMigrationTx = bundlePromotionAuditMigrationTx;
    }

    @Override
    public void migrate() {
        try {
            // BundleException must be unchecked for this method reference to compile. The first
            // failing record stops the loop, and the failure is rethrown as an internal server
            // error. Promotions not yet processed still have no audit row, so the same query would
            // select them again.
            selectPromotionRecordsForAuditing()
                .forEach(bundlePromotionAuditMigrationTx::migrate);
        } catch (BundleException e) {
            throw buildInternalServerException(e, "Failed to finish Release Bundle promotion audit migration");
        }
    }

    @NonNull
    private List<PromotionRecordDeprecated> selectPromotionRecordsForAuditing() throws BundleException {
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        String procedure = getCastingMethod();
        // This is an anti-join. A matching audit row makes subject_reference non-null, so the IS
        // NULL filter keeps only unaudited promotions. The subject_type test sits in the ON
        // clause, so audit rows of other types cannot hide a promotion.
        final String query = """
                        SELECT * FROM release_bundle_promotion rbp
                        LEFT JOIN release_bundle_audit rba
                        ON rbp.promotion_id = CAST(%s) AND rba.subject_type = ?
                        WHERE rba.subject_reference IS NULL
                """.formatted(procedure);
        List<PromotionRecordDeprecated> promotionRecords = Lists.newLinkedList();
        // The single parameter binds the PROMOTION ordinal, which is how subject types are stored.
        try (ResultSet rs = jdbcHelper.executeSelect(query, AuditSubjectType.PROMOTION.ordinal())) {
            while (rs.next()) {
                promotionRecords.add(mapPromotionRecord(rs));
            }
        } catch (SQLException e) {
            // A failure while reading or mapping rows aborts the migration before any audit entry
            // is written.
            throw buildInternalServerException(
                e,
                "Failed to retrieve Release Bundles versions promotions for initiating auditing migration."
            );
        }
        return promotionRecords;
    }

    // Database-specific cast of the textual subject reference to a numeric promotion id
    @NonNull
    private String getCastingMethod() {
        // This is the default cast for databases not matched below. It produces, for example,
        // CAST(rba.subject_reference as BIGINT).
        String procedure = "rba.subject_reference as BIGINT";
        // NUMBER(19, 0) holds 19 digits, which covers every positive long value, the type
        // promotion_id is read as.
        if (bridgeToArtifactory.getDatabaseType() == DbType.ORACLE) {
            procedure = "rba.subject_reference as NUMBER(19, 0)";
        }
        if (bridgeToArtifactory.getDatabaseType() == DbType.MYSQL || bridgeToArtifactory.getDatabaseType() == DbType.MARIADB) {
            // MySQL and MariaDB do not accept BIGINT as a CAST target, so these databases cast to
            // UNSIGNED INTEGER instead.
            procedure = "CONV(rba.subject_reference, 10, 10) as UNSIGNED INTEGER";
        }
        return procedure;
    }

    @NonNull
    private PromotionRecordDeprecated mapPromotionRecord(@NonNull ResultSet rs) throws SQLException {
        // Only the promotion_* columns are read. The LEFT JOIN's audit columns are all null in the
        // selected rows, and the status is decoded from its stored ordinal.
        return PromotionRecordDeprecated.builder()
            .promotionId(rs.getLong("promotion_id"))
            .bundleId(rs.getLong("promotion_bundle_id"))
            .environment(rs.getString("promotion_environment"))
            .status(PromotionStatusDeprecated.byOrdinal(rs.getInt("promotion_status")))
            .createdBy(rs.getString("promotion_created_by"))
            .createdAt(rs.getLong("promotion_created"))
            .build();
    }
}
