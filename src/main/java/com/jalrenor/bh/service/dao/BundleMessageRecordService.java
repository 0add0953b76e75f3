/*
 * Persists and queries per-subject message records through BundleMessageDao. Every DAO call is
 * wrapped in BundleDatabaseExceptionUtils.interceptSqlException, so database failures surface as
 * BundleException with a message formatted from the subject ids. Each row records a source:
 * "System" for createMessage and "Webhook: " plus the name for webhook messages. The class also
 * offers deletion of old rows by timestamp, and reads for one subject or for a set of subjects.
 */
package com.jalrenor.bh.service.dao;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.dao.BundleDatabaseExceptionUtils;
import com.jalrenor.bh.dao.BundleMessageDao;
import com.jalrenor.bh.dao.record.MessageRecord;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
public class BundleMessageRecordService {

    private final BundleMessageDao bundleMessageDao;

    /**
     * REQUIRES_NEW suspends any surrounding transaction, so this insert commits or rolls back on
     * its own and is not undone by a rollback of the caller's work.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void createMessageTx(long subjectId, @NonNull String message, @NonNull Long createdAt) throws BundleException {
        createMessage(subjectId, message, createdAt);
    }

    public void createMessage(long subjectId, @NonNull String message, @NonNull Long createdAt) throws BundleException {
        // The cast selects the interceptor form for a call whose result is not used, unlike the
        // returning calls further down.
        BundleDatabaseExceptionUtils.interceptSqlException(
                (BundleDatabaseExceptionUtils.InterceptingRunnable) () -> bundleMessageDao.insertMessage(subjectId, "System", message, createdAt),
                "Failed to create a Release Bundle error message for subject: %d", subjectId);
    }

    public void createWebhookMessage(
            long subjectId, @NonNull String webhook, @NonNull String message, @NonNull Long createdAt
    ) throws BundleException {
        // only the first 128 characters of the webhook name are kept in the source
        String source = "Webhook: " + (webhook.length() > 128 ? webhook.substring(0, 128) : webhook);
        // A 200-character name gives a source of "Webhook: " plus its first 128 characters, 137
        // characters in all. The error text still formats the full, untruncated name.
        BundleDatabaseExceptionUtils.interceptSqlException(
                (BundleDatabaseExceptionUtils.InterceptingRunnable) () -> bundleMessageDao.insertMessage(subjectId, source, message, createdAt),
                "Failed to create a Release Bundle error message for subject: %d, webhook: %s", subjectId, webhook);
    }

    /**
     * Returns the DAO's result unchanged. Where the cutoff falls exactly on a timestamp is decided
     * by the DAO query.
     */
    public int deleteMessagesBeforeTimestamp(long beforeEpochMillis) throws BundleException {
        return BundleDatabaseExceptionUtils.interceptSqlException(() -> bundleMessageDao.deleteMessagesBeforeTimestamp(beforeEpochMillis),
                "Failed to delete deprecated Release Bundle error messages");
    }

    @NonNull
    public List<MessageRecord> getMessages(long subjectId) throws BundleException {
        return BundleDatabaseExceptionUtils.interceptSqlException(() -> bundleMessageDao.selectMessages(subjectId),
                "Failed to retrieve Release Bundle error messages for subject: %d", subjectId);
    }

    @NonNull
    public Map<Long, List<MessageRecord>> getMessages(@NonNull Set<Long> subjectIds) throws BundleException {
        return BundleDatabaseExceptionUtils.interceptSqlException(() -> bundleMessageDao.selectMessages(subjectIds),
                "Failed to retrieve Release Bundle error messages for subjects: %s", subjectIds);
    }
}
