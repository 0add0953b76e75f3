/*
 * Writes a formatted event message onto one audit record per action message, each in its own
 * transaction. migrate turns the message's numeric subject id into a string and looks up audits
 * with legacy context by that reference. It takes the first audit found and stores the text on it,
 * wrapped as a Markdown link when a link is present.
 */
package com.jalrenor.bh.migration.migrator.m08;

import com.jalrenor.bh.dao.record.AuditRecord;
import com.jalrenor.bh.migration.BundleMigrationService;
import com.jalrenor.bh.migration.BundleMigrationTx;
import com.jalrenor.bh.migration.model.record.BundleActionMessage;
import com.jalrenor.bh.util.BundleMessageUtils;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@AllArgsConstructor
public class BundleAuditEventMessageMigrationTx
        implements BundleMigrationTx<BundleActionMessage> {

    private final BundleMigrationService migrationService;


    /**
     * REQUIRES_NEW gives each message its own transaction, so one message's update commits or
     * rolls back apart from the others.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Override
    public void migrate(@NonNull BundleActionMessage message) {
        String subjectReference = Long.toString(message.getSubjectId());
        List<AuditRecord> auditRecords =
                migrationService.getAuditsWithLegacyContextByRef(subjectReference);

        // With no matching audit the message is only logged and skipped; nothing is thrown and
        // nothing is written.
        if (auditRecords.isEmpty()) {
            log.warn("No audit records found for subject reference: {}", message.getSubjectId());
        } else {
            // Only the first audit in the returned list is updated; any further matches for the
            // same reference keep their current message.
            AuditRecord latest = auditRecords.getFirst();
            String eventMessage = getMarkdown(message);
            migrationService.updateAuditWithEventMessage(latest.getAuditId(), eventMessage);
        }
    }

    @NonNull
    private static String getMarkdown(@NonNull BundleActionMessage message) {
        // A null, empty or whitespace-only link gives the plain text, e.g. text "Approved" with
        // link " " stays "Approved"; otherwise text and link both go to buildMarkdownLink.
        return StringUtils.isBlank(message.getLink()) ? message.getText() :
                BundleMessageUtils.buildMarkdownLink(message.getText(), message.getLink());
    }
}
