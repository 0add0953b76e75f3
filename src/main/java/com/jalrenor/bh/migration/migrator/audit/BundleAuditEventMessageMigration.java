/*
 * Copies the newest action message of each subject into the audit table. It reads all of
 * release_bundle_action_message newest first, keeps only the first row seen for each
 * message_subject_id, and passes each kept message to the transaction helper, which attaches it to
 * an audit record for that subject. SQL errors while reading go through interceptSqlException with
 * a fixed message; exceptions from the helper propagate and stop the remaining messages.
 */
package com.jalrenor.bh.migration.migrator.audit;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.dao.BundleDatabaseExceptionUtils;
import com.jalrenor.bh.migration.BundleMigration;
import com.jalrenor.bh.migration.BundleMigrationConfig;
import com.jalrenor.bh.migration.migrator.audit.model.BundleActionMessageDeprecated;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.NonNull;

import org.jfrog.storage.JdbcHelper;

public class BundleAuditEventMessageMigration extends BundleMigration {

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final BundleAuditEventMessageMigrationTx auditEventMessageMigrationTx;

    public BundleAuditEventMessageMigration(@NonNull BundleMigrationConfig bundleMigrationConfig,
                                   @NonNull BundleArtifactoryConsumerBridge bridgeToArtifactory,
                                   @NonNull BundleAuditEventMessageMigrationTx auditEventMessageMigrationTx) {
        super(bundleMigrationConfig);
        this.bridgeToArtifactory = bridgeToArtifactory;
        this.auditEventMessageMigrationTx = auditEventMessageMigrationTx;
    }

    @Override
    protected void migrate() {
        List<BundleActionMessageDeprecated> actionMessages = BundleDatabaseExceptionUtils.interceptSqlException(this::getActionMessagesLatest,
                "Failed to retrieve action messages for migration to audit table");
        actionMessages.forEach(auditEventMessageMigrationTx::migrate);
    }

    /**
     * Deduplication depends on the descending order: the first row seen for a subject is its
     * newest message, and older rows for it are skipped. Example: rows for subject 7 created at
     * 300 and 100 arrive as 300 then 100, so only the 300 message is kept. Rows with equal
     * message_created have no defined order, so the database decides which of them wins.
     */
    private List<BundleActionMessageDeprecated> getActionMessagesLatest() throws SQLException {
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        List<BundleActionMessageDeprecated> actionMessages = new ArrayList<>();
        Set<Long> subjectIds = new HashSet<>();
        // Try-with-resources closes the result set even when reading a row fails.
        try (ResultSet rs = jdbcHelper.executeSelect(
                "SELECT * FROM release_bundle_action_message ORDER BY message_created DESC")) {
            while (rs.next()) {
                // getLong returns 0 for SQL NULL, so rows without a subject id all share subject 0
                // and only the first of them is kept.
                Long subjectId = rs.getLong("message_subject_id");
                if (subjectIds.contains(subjectId)) {
                    continue;
                }
                BundleActionMessageDeprecated actionMessage = new BundleActionMessageDeprecated(subjectId,
                        rs.getString("message_text"), rs.getString("message_link"));
                actionMessages.add(actionMessage);
                subjectIds.add(subjectId);
            }
        }
        return actionMessages;
    }
}
