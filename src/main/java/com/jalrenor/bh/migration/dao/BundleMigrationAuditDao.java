package com.jalrenor.bh.migration.dao;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.dao.record.AuditRecord;
import com.jalrenor.bh.migration.model.record.BundleRecordV1;
import com.jalrenor.bh.migration.model.record.PromotionRecordV1;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;
import com.jalrenor.bh.util.BundleDaoUtils;
import com.jalrenor.bh.util.BundleJsonUtils;

import jakarta.annotation.Nullable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.jfrog.storage.DbType;

/**
 * JDBC helper methods for Bundle audit migrations.
 *
 */
@AllArgsConstructor
public class BundleMigrationAuditDao {
    /**
     * Every query, the database type check and new audit IDs all come from this bridge.
     */
    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;

    /**
     * Select Bundles that do not yet have an entry in the audit table.
     */
    @NonNull
    public List<BundleRecordV1> selectBundleVersionsWithoutAudits() throws SQLException {
        final List<BundleRecordV1> records = new LinkedList<>();

        // Start from release_bundle to find bundles with no bundle audit entry.
        final var jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        // The subject_type filter sits in the ON clause, not in WHERE. A bundle whose only audits
        // have other subject types still joins to NULL and is selected. The literal 0 is fixed
        // text, unlike the promotion query, which binds AuditSubjectType.PROMOTION.ordinal().
        final var query = """
            SELECT rb.*
            FROM release_bundle rb
            LEFT JOIN release_bundle_audit rba
            ON rb.bundle_id = rba.release_bundle_id AND rba.subject_type = 0
            WHERE rba.release_bundle_id IS NULL
            """;

        // The result set is closed even if mapping throws. If no rows match, the method returns an
        // empty list.
        try (final var rs = jdbcHelper.executeSelect(query)) {
            while (rs.next()) {
                records.add(BundleMigrationDao.mapBundleRecordV1(rs));
            }
            return records;
        }
    }

    /**
     * Select Bundle promotions that do not yet have an entry in the audit table.
     */
    @NonNull
    public List<PromotionRecordV1> selectPromotionsWithoutAudits() throws SQLException {
        final List<PromotionRecordV1> records = new LinkedList<>();

        // Start from release_bundle_promotion to find missing subject_reference.
        // We cast because the subject_reference column is stored as string, but we compare it as a long.
        final var jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        // subject_reference holds text, so it is cast to a number before being compared with
        // promotion_id. The cast syntax differs for each database.
        final String castClause = buildAuditSubjectReferenceCastClause();
        // This is an anti-join: only promotions with no PROMOTION audit whose reference equals
        // their ID are returned.
        final String query = """
            SELECT * FROM release_bundle_promotion rbp
            LEFT JOIN release_bundle_audit rba
            ON rbp.promotion_id = CAST(%s) AND rba.subject_type = ?
            WHERE rba.subject_reference IS NULL
            """.formatted(castClause);

        // The single placeholder is subject_type, bound to the PROMOTION ordinal.
        try (final var rs = jdbcHelper.executeSelect(query, AuditSubjectType.PROMOTION.ordinal())) {
            while (rs.next()) {
                records.add(BundleMigrationDao.mapPromotionRecordV1(rs));
            }
            return records;
        }
    }

    @NonNull
    private String buildAuditSubjectReferenceCastClause() {
        // The result is placed inside CAST(...). For example, the default case gives
        // "CAST(rba.subject_reference as BIGINT)". On MySQL and MariaDB the string first goes
        // through CONV from base 10 to base 10, then is cast as UNSIGNED INTEGER.
        return switch (bridgeToArtifactory.getDatabaseType()) {
            case ORACLE -> "rba.subject_reference as NUMBER(19, 0)";
            case MYSQL, MARIADB -> "CONV(rba.subject_reference, 10, 10) as UNSIGNED INTEGER";
            default -> "rba.subject_reference as BIGINT";
        };
    }

    /**
     * Select audits with missing event context.
     */
    @NonNull
    public List<AuditRecord> selectAuditsWithLegacyContext(@NonNull AuditSubjectType subjectType) throws SQLException {
        final var jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        final List<AuditRecord> records = new LinkedList<>();

        // A row matches only while event_context is NULL. After updateAuditWithEventContext writes
        // that column, the row drops out of later runs.
        final var query = """
            SELECT *
            FROM release_bundle_audit
            WHERE subject_type = ?
              AND event_context IS NULL""";

        try (final var rs = jdbcHelper.executeSelect(query, subjectType.ordinal())) {
            while (rs.next()) {
                records.add(mapAuditRecordWithLegacyContext(rs));
            }
            return records;
        }
    }

    /*
     * Select audits about a Bundle or promotion subject, newest first.
     */
    @NonNull
    public List<AuditRecord> selectAuditsWithLegacyContextByRef(@NonNull String subjectReference) throws SQLException {
        final List<AuditRecord> records = new LinkedList<>();

        // Only subject_reference is filtered, so rows of any subject type with an equal reference
        // string are returned.
        final var query = """
            SELECT *
            FROM release_bundle_audit
            WHERE subject_reference = ?
            ORDER BY created DESC
            """;

        try (
            final var rs =
                bridgeToArtifactory.getJdbcHelper().executeSelect(query, subjectReference)
        ) {
            while (rs.next()) {
                records.add(mapAuditRecordWithLegacyContext(rs));
            }
            return records;
        }
    }

    /**
     * Insert a new audit record using the legacy context column.
     *
     * @param releaseBundleId foreign key to the release_bundle table
     * @param serviceId       service ID
     * @param eventStatus     event status
     * @param subjectType     {@code AuditSubjectType} of the subject
     * @param subjectReference either the bundle ID or promotion ID
     * @param createdAt       timestamp used as the {@code created} field
     * @param createdBy       user name
     * @param contextJson     JSON representation of event context, can be {@code null}
     * @return Generated ID for the new audit record.
     */
    public long insertAuditWithLegacyContext(
        @NonNull Long releaseBundleId,
        @NonNull String serviceId,
        @NonNull EventStatus eventStatus,
        @NonNull AuditSubjectType subjectType,
        @NonNull String subjectReference,
        @NonNull Long createdAt,
        @NonNull String createdBy,
        @Nullable String contextJson
    ) throws SQLException {
        // The ID comes from the bridge, not from the database, and is returned as is. If the
        // insert fails, the ID is still used up.
        final long newId = bridgeToArtifactory.getNextDatabaseId();

        final var databaseType = bridgeToArtifactory.getDatabaseType();
        final var jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        // createdBy is abbreviated before it is stored, so the stored value can differ from the
        // argument.
        final String createdByLimited = BundleDaoUtils.abbreviateCreatedBy(createdBy);
        // On PostgreSQL the context text is cast with ::json when bound. Other databases bind the
        // plain string.
        final String placeholder = databaseType == DbType.POSTGRESQL ? "?::json" : "?";
        final String query = """
            INSERT INTO release_bundle_audit (
                audit_id,
                release_bundle_id,
                service_id,
                event_status,
                subject_type,
                subject_reference,
                created,
                created_by,
                context
            ) VALUES(?, ?, ?, ?, ?, ?, ?, ?, %s)
            """.formatted(placeholder);

        // The argument order must match the column list. Enums are stored as ordinals. A null
        // contextJson binds as SQL NULL.
        jdbcHelper.executeUpdate(query,
            newId,
            releaseBundleId,
            serviceId,
            eventStatus.ordinal(),
            subjectType.ordinal(),
            subjectReference,
            createdAt,
            createdByLimited,
            contextJson
        );

        return newId;
    }
    
    /**
     * Update an existing audit record by replacing the context (JSON) with a new value.
     */
    public void updateAuditWithLegacyContext(@NonNull Long auditId, @NonNull Map<String, Object> context)
        throws SQLException {
        final var databaseType = bridgeToArtifactory.getDatabaseType();
        final var jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        // Map keys are written in snake_case before they are stored.
        final String contextJson = BundleJsonUtils.writeJsonSnakeCase(context);
        final String placeholder = databaseType == DbType.POSTGRESQL ? "?::json" : "?";
        final String query = """
            UPDATE release_bundle_audit
            SET context = %s
            WHERE audit_id = ?
            """.formatted(placeholder);
        // The update count is not checked. An unknown auditId changes no rows and raises no error.
        jdbcHelper.executeUpdate(query, contextJson, auditId);
    }

    /**
     * Add the event_message value to the audit entry.
     */
    public void updateAuditWithEventMessage(@NonNull Long auditId, @NonNull String eventMessage)
        throws SQLException {
        final var jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        final var query = """
            UPDATE release_bundle_audit
            SET event_message = ?
            WHERE audit_id = ?
            """;
        jdbcHelper.executeUpdate(query, eventMessage, auditId);
    }

    /**
     * Add the event_context (JSON) column to the audit entry.
     */
    public void updateAuditWithEventContext(@NonNull Long auditId, @NonNull String contextJson)
        throws SQLException {
        final var jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        final var query = """
            UPDATE release_bundle_audit
            SET event_context = ?
            WHERE audit_id = ?
            """;
        jdbcHelper.executeUpdate(query, contextJson, auditId);
    }

    /**
     * Convert the result set to an audit record.
     */
    @NonNull
    @SuppressWarnings("deprecation")
    private static AuditRecord mapAuditRecordWithLegacyContext(@NonNull final ResultSet rs) throws SQLException {
        // This reads the legacy context column through the deprecated parseCtx, which is why
        // deprecation warnings are suppressed. event_context is not read. Stored ordinals are
        // mapped back with byOrdinal, so the enum order must match the stored data.
        return AuditRecord.builder()
            .auditId(rs.getLong("audit_id"))
            .releaseBundleId(rs.getLong("release_bundle_id"))
            .serviceId(rs.getString("service_id"))
            .eventStatus(EventStatus.byOrdinal(rs.getInt("event_status")))
            .subjectType(AuditSubjectType.byOrdinal(rs.getInt("subject_type")))
            .subjectReference(rs.getString("subject_reference"))
            .created(rs.getLong("created"))
            .createdBy(rs.getString("created_by"))
            .context(AuditRecord.parseCtx(rs.getString("context")))
            .eventSummary(rs.getString("event_summary"))
            .eventMessage(rs.getString("event_message"))
            .build();
    }
}
