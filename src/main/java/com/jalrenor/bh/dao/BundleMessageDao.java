/*
 * Stores, purges and reads action messages in the release_bundle_action_message table, reaching
 * the database only through the JdbcHelper and id source that the bridge supplies. Each method
 * fetches the helper per call, so the DAO holds no connection state of its own. Both reads return
 * rows newest first and share mapMessageRecord to turn the current row into a MessageRecord.
 */
package com.jalrenor.bh.dao;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.dao.record.MessageRecord;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.jfrog.storage.JdbcHelper;

@AllArgsConstructor
public class BundleMessageDao {
    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;

    public void insertMessage(
            long subjectId,
            @NonNull String source,
            @NonNull String message,
            @NonNull Long createdAt) throws SQLException {
        // The row id comes from the bridge rather than from the INSERT, so it is fetched first.
        var newId = bridgeToArtifactory.getNextDatabaseId();
        var jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        // The INSERT names no columns, so these five values must follow the table's column order:
        // id, subject id, source, text, creation time.
        jdbcHelper.executeUpdate(
                "INSERT INTO release_bundle_action_message VALUES(?, ?, ?, ?, ?)",
                newId, subjectId, source, message, createdAt);
    }

    public int deleteMessagesBeforeTimestamp(long beforeEpochMillis) throws SQLException {
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        // The comparison is strict, so a message created exactly at beforeEpochMillis is kept; the
        // result is the row count executeUpdate reports.
        return jdbcHelper.executeUpdate(
                "DELETE FROM release_bundle_action_message WHERE message_created < ?",
                beforeEpochMillis);
    }

    @NonNull
    public List<MessageRecord> selectMessages(long subjectId) throws SQLException {
        var bundleMessages = new LinkedList<MessageRecord>();
        var jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        try (var rs = jdbcHelper.executeSelect(
                "SELECT * FROM release_bundle_action_message WHERE message_subject_id = ? " +
                        "ORDER BY message_created DESC", subjectId)) {
            while (rs.next()) {
                bundleMessages.add(mapMessageRecord(rs));
            }
            // When the subject has no messages, the list is returned empty.
            return bundleMessages;
        }
    }

    @NonNull
    public Map<Long, List<MessageRecord>> selectMessages(@NonNull Set<Long> subjectIds) throws SQLException {
        var subjectIdsToMessages = new LinkedHashMap<Long, List<MessageRecord>>();
        var jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        // One placeholder per id; for example, {4, 9} gives "?, ?".
        String placeholders = subjectIds.stream()
                .map(v -> "?")
                .collect(Collectors.joining(", "));
        try (var rs = jdbcHelper.executeSelect(
                "SELECT * FROM release_bundle_action_message WHERE message_subject_id IN (" + placeholders + ") " +
                        "ORDER BY message_created DESC", subjectIds)) {
            while (rs.next()) {
                Long subjectId = rs.getLong("message_subject_id");
                // Keys keep first-seen order, so the subject owning the newest message comes
                // first, and each list is newest first. Subjects without messages get no key.
                subjectIdsToMessages.computeIfAbsent(subjectId, key -> new LinkedList<>())
                        .add(mapMessageRecord(rs));
            }
            return subjectIdsToMessages;
        }
    }

    @NonNull
    static MessageRecord mapMessageRecord(@NonNull ResultSet rs) throws SQLException {
        return MessageRecord.builder()
                .source(rs.getString("message_source"))
                .text(rs.getString("message_text"))
                .createdAt(rs.getLong("message_created"))
                .build();
    }
}
