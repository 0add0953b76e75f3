/*
 * Reads and rewrites rows of release_bundle_audit whose context column holds the older string
 * form. Reading selects every row of one subject type and maps each row to an AuditRecord, parsing
 * the stored context text into a map. Writing serializes a context map to snake_case JSON and
 * updates a single row by audit id. Both paths pass SQL failures to interceptSqlException together
 * with a formatted message.
 */
package com.jalrenor.bh.migration.migrator.audit;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.dao.record.AuditRecord;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;
import com.jalrenor.bh.util.BundleJsonUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;

import static com.jalrenor.bh.dao.BundleDatabaseExceptionUtils.interceptSqlException;
import static com.jalrenor.bh.dao.record.AuditRecord.parseCtx;
import static com.jalrenor.bh.model.enums.status.EventStatus.byOrdinal;

@UtilityClass
final class BundleAuditRecordDaoUtilsDeprecated {

    /**
     * Returns a list of deprecated audit records (context was string) by the specified subject type.
     */
    @NonNull
    List<AuditRecord> getAuditRecordsOldContext(
        @NonNull JdbcHelper jdbcHelper,
        @NonNull AuditSubjectType subjectType
    ) throws BundleException {
        return interceptSqlException(
            () -> selectAuditRecordsBySubjectTypeOldContext(jdbcHelper, subjectType),
            "Failed to retrieve Release Bundle Audit records by subject type: %s",
            subjectType.name()
        );
    }

    /**
     * Update context of deprecated audit records (context was string).
     */
    void updateAuditRecordsOldContext(
        @NonNull BundleArtifactoryConsumerBridge bridgeToArtifactory,
        @NonNull Map<String, Object> auditContext,
        long auditId
    ) throws BundleException {
        // The context is serialized before the query runs, so the error message below can include
        // the exact JSON that was sent.
        String context = BundleJsonUtils.writeJsonSnakeCase(auditContext);
        String placeholder = jsonParamPlaceholder(bridgeToArtifactory);
        // Only the placeholder is concatenated into the SQL. The context and the audit id stay
        // bound parameters.
        String query = "UPDATE release_bundle_audit" +
            " SET context = " + placeholder +
            " WHERE audit_id = ?";
        interceptSqlException(
            () -> bridgeToArtifactory.getJdbcHelper().executeUpdate(query, context, auditId),
            "Failed to update a Release Bundle audit context, id: %d, context: %s",
            auditId,
            context
        );
    }

    @NonNull
    private String jsonParamPlaceholder(@NonNull BundleArtifactoryConsumerBridge bridgeToArtifactory) {
        DbType databaseType = bridgeToArtifactory.getDatabaseType();
        // On PostgreSQL the bound string is cast with ?::json so it is sent as json. Other
        // databases receive it as plain text.
        return databaseType == DbType.POSTGRESQL ? "?::json" : "?";
    }

    @NonNull
    private AuditRecord mapAuditRecordOldContext(@NonNull ResultSet rs) throws SQLException {
        // The context is read as raw text, and parseCtx turns it into the map that
        // updateAuditRecordsOldContext later writes back.
        String ctxStr = rs.getString("context");
        // Event status and subject type are stored as integer ordinals and decoded with byOrdinal,
        // so the order of those enums must stay stable.
        return AuditRecord.builder()
            .auditId(rs.getLong("audit_id"))
            .releaseBundleId(rs.getLong("release_bundle_id"))
            .serviceId(rs.getString("service_id"))
            .eventStatus(byOrdinal(rs.getInt("event_status")))
            .subjectType(AuditSubjectType.byOrdinal(rs.getInt("subject_type")))
            .subjectReference(rs.getString("subject_reference"))
            .created(rs.getLong("created"))
            .createdBy(rs.getString("created_by"))
            .context(parseCtx(ctxStr))
            .eventSummary(rs.getString("event_summary"))
            .eventMessage(rs.getString("event_message"))
            .build();
    }

    @NonNull
    private List<AuditRecord> selectAuditRecordsBySubjectTypeOldContext(
        @NonNull JdbcHelper jdbcHelper,
        @NonNull AuditSubjectType subjectType
    ) throws SQLException {
        // SELECT * returns every column, and the mapper reads only the columns it names. Each of
        // those names must exist in the table.
        final String query = """
                SELECT * FROM release_bundle_audit WHERE subject_type = ?
                """;
        List<AuditRecord> auditRecords = new ArrayList<>();
        // The subject type is matched by its ordinal, which is the form it is stored in. The
        // try-with-resources closes the result set even if mapping a row throws.
        try (ResultSet rs = jdbcHelper.executeSelect(query, subjectType.ordinal())) {
            while (rs.next()) {
                auditRecords.add(mapAuditRecordOldContext(rs));
            }
            // Every matching row is loaded into memory at once. No matching rows gives an empty
            // list.
            return auditRecords;
        }
    }
}
