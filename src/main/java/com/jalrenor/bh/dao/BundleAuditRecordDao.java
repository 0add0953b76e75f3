/*
 * Reads and writes rows of the release_bundle_audit table through the JdbcHelper supplied by the
 * Artifactory consumer bridge. Inserting takes a fresh id from the bridge and stores enums as
 * ordinals; readers map them back with byOrdinal in the shared mapAuditRecord, so enum declaration
 * order must stay stable. The count query is assembled by buildQuery, which appends SQL fragments
 * and their bind values to one params list in matching order before the select runs. Each
 * ResultSet is closed by try-with-resources.
 */
package com.jalrenor.bh.dao;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.dao.record.AuditRecord;
import com.jalrenor.bh.dao.record.AuditSubjectTypeRecord;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;
import com.jalrenor.bh.util.BundleDaoUtils;
import com.jalrenor.bh.util.BundleDateTimeUtils;

import jakarta.annotation.Nullable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.storage.JdbcHelper;

@AllArgsConstructor
public class BundleAuditRecordDao {
    /**
     * Source of both new row ids and the JdbcHelper; the helper is fetched again on every call
     * rather than cached.
     */
    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;

    /**
     * Returns the id it generated for the row; if executeUpdate throws, the SQLException
     * propagates and no id is returned. context, eventSummary and eventMessage may be null and are
     * stored as given.
     */
    public long insertAuditRecord(@NonNull Long releaseBundleId,
                                  @NonNull String serviceId,
                                  @NonNull EventStatus eventStatus,
                                  @NonNull AuditSubjectType subjectType,
                                  @NonNull String subjectReference,
                                  @NonNull Long createdAt,
                                  @NonNull String createdBy,
                                  @Nullable String context,
                                  @Nullable String eventSummary,
                                  @Nullable String eventMessage) throws SQLException {
        long newId = bridgeToArtifactory.getNextDatabaseId();
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        // created_by is stored in abbreviated form, so reads return the abbreviation rather than
        // the caller's original string.
        String createdByAbbrev = BundleDaoUtils.abbreviateCreatedBy(createdBy);
        // The eleven placeholders are bound in column order, with both enums written as their
        // ordinals.
        jdbcHelper.executeUpdate("""
                        INSERT INTO release_bundle_audit (
                          audit_id,
                          release_bundle_id,
                          service_id,
                          event_status,
                          subject_type,
                          subject_reference,
                          created,
                          created_by,
                          event_context,
                          event_summary,
                          event_message
                        ) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                        """,
                newId,
                releaseBundleId,
                serviceId,
                eventStatus.ordinal(),
                subjectType.ordinal(),
                subjectReference,
                createdAt,
                createdByAbbrev,
                context,
                eventSummary,
                eventMessage
        );
        return newId;
    }

    @NonNull
    public List<AuditRecord> selectAuditRecords(@NonNull Long bundleId) throws SQLException {
        // Wraps the single id in a one-element set and reuses the bulk query.
        return selectAuditRecords(Set.of(bundleId));
    }

    @NonNull
    public List<AuditRecord> selectAuditRecords(@NonNull Set<Long> bundleIds) throws SQLException {
        List<AuditRecord> auditRecords = Lists.newLinkedList();
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        // The # marker receives the whole id set as one parameter standing for the IN list; rows
        // come newest first, with audit_id DESC breaking ties on equal created values.
        try (ResultSet rs = jdbcHelper.executeSelect("""
                        SELECT * FROM release_bundle_audit where release_bundle_id IN (#) ORDER BY created DESC, audit_id DESC
                        """,
                bundleIds
        )) {
            while (rs.next()) {
                auditRecords.add(mapAuditRecord(rs));
            }
        }
        return auditRecords;
    }

    /**
     * Yields one record per matching subject type holding how many distinct bundles have audit
     * rows with that type and status; an empty repoKeys set applies no repository filter, and
     * blank from or to leaves that bound open.
     */
    @NonNull
    public Set<AuditSubjectTypeRecord> selectAuditBundlesVersionsRecordsCountBySubjectType(
            @NonNull List<AuditSubjectType> subjectTypes,
            @NonNull EventStatus eventStatus,
            @NonNull Set<String> repoKeys,
            @Nullable String from,
            @Nullable String to
    ) throws SQLException {
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        Set<AuditSubjectTypeRecord> records = Sets.newHashSet();

        List<Object> params = new LinkedList<>();
        // Java evaluates arguments left to right, so buildQuery fills params before params.toArray
        // runs; evaluating them the other way would bind an empty array.
        try (ResultSet rs = jdbcHelper.executeSelect(buildQuery(params, subjectTypes, eventStatus, repoKeys, from, to),
                params.toArray(new Object[0]))) {
            while (rs.next()) {
                records.add(mapAuditSubjectTypeRecord(rs));
            }
        }
        return records;
    }

    @NonNull
    private String buildQuery(
            @NonNull List<Object> params,
            @NonNull List<AuditSubjectType> subjectTypes,
            @NonNull EventStatus eventStatus,
            @NonNull Set<String> repoKeys,
            @Nullable String from,
            @Nullable String to) {
        // Fragments are joined by single spaces. Example: repoKeys {"r1"} with only from set gives
        // "... FROM release_bundle_audit RBA INNER JOIN ... WHERE RB.bundle_repository IN (#) AND
        // RBA.event_status = ? AND RBA.subject_type IN (#) AND RBA.created >= ? GROUP BY
        // subject_type" with params [repoKeys, status ordinal, ordinal list, from millis].
        StringJoiner query = new StringJoiner(" ");
        query.add("""
                SELECT RBA.subject_type, COUNT(DISTINCT RBA.release_bundle_id) as count
                FROM release_bundle_audit RBA
                """
        );

        // The join is only needed to reach bundle_repository, so it is skipped when no repository
        // filter applies.
        if (!repoKeys.isEmpty()) {
            query.add("INNER JOIN release_bundle RB ON RBA.release_bundle_id = RB.bundle_id");
        }

        query.add("WHERE");

        if (!repoKeys.isEmpty()) {
            // The trailing AND is always followed by the fixed status condition, so WHERE never
            // ends dangling.
            query.add("RB.bundle_repository IN (#) AND");
            params.add(repoKeys);
        }

        query.add("RBA.event_status = ? AND RBA.subject_type IN (#)");
        params.add(eventStatus.ordinal());
        // Stored subject types are ordinals, so the enum list is converted to match them.
        params.add(subjectTypes.stream().map(AuditSubjectType::ordinal).toList());

        if (StringUtils.isNotBlank(from)) {
            query.add("AND RBA.created >= ?");
            // The second argument to dateToEpochMillis differs between the bounds: false for from
            // here, true for to below.
            params.add(BundleDateTimeUtils.dateToEpochMillis(from, false));
        }

        if (StringUtils.isNotBlank(to)) {
            query.add("AND RBA.created <= ?");
            params.add(BundleDateTimeUtils.dateToEpochMillis(to, true));
        }

        // Grouping yields at most one row per subject type, so records in the returned set do not
        // repeat a type.
        query.add("GROUP BY subject_type");

        return query.toString();
    }

    @NonNull
    private static AuditSubjectTypeRecord mapAuditSubjectTypeRecord(@NonNull ResultSet rs) throws SQLException {
        // amount is read from the count alias defined in the SELECT.
        return AuditSubjectTypeRecord.builder()
                .subjectType(AuditSubjectType.byOrdinal(rs.getInt("subject_type")))
                .amount(rs.getInt("count"))
                .build();
    }

    @NonNull
    public Optional<AuditRecord> selectReceivedAuditByBundleId(long bundleId) throws SQLException {
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        try (ResultSet rs = jdbcHelper.executeSelect("""
                        SELECT * FROM release_bundle_audit
                        WHERE release_bundle_id = ? AND subject_type = ?
                        ORDER BY created DESC
                        """,
                bundleId,
                AuditSubjectType.RECEIVED.ordinal()
        )) {
            if (rs.next()) {
                return Optional.of(mapAuditRecord(rs));
            }
            return Optional.empty();
        }
    }

    @NonNull
    static AuditRecord mapAuditRecord(@NonNull ResultSet rs) throws SQLException {
        // event_context may be NULL, since insertAuditRecord accepts a null context; the raw
        // string is handed to AuditRecord.parseCtx.
        String ctxStr = rs.getString("event_context");
        return AuditRecord.builder()
                .auditId(rs.getLong("audit_id"))
                .releaseBundleId(rs.getLong("release_bundle_id"))
                .serviceId(rs.getString("service_id"))
                .eventStatus(EventStatus.byOrdinal(rs.getInt("event_status")))
                .subjectType(AuditSubjectType.byOrdinal(rs.getInt("subject_type")))
                .subjectReference(rs.getString("subject_reference"))
                .created(rs.getLong("created"))
                .createdBy(rs.getString("created_by"))
                .context(AuditRecord.parseCtx(ctxStr))
                .eventSummary(rs.getString("event_summary"))
                .eventMessage(rs.getString("event_message"))
                .build();
    }
}
