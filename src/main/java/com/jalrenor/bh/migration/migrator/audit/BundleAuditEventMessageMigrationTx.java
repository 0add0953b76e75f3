/*
 * Attaches one legacy action message to an audit record, each call in its own new transaction so a
 * failure rolls back only that message's update. It looks up audit records whose subject reference
 * is the message's subject id as a string, logs a warning and returns when there are none, and
 * otherwise writes the message text into the first record returned, as a Markdown link when a link
 * is present.
 */
package com.jalrenor.bh.migration.migrator.audit;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.dao.record.AuditRecord;
import com.jalrenor.bh.migration.migrator.audit.model.BundleActionMessageDeprecated;
import com.jalrenor.bh.service.BundleAuditService;
import com.jalrenor.bh.util.BundleMessageUtils;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"auditService"})))
public class BundleAuditEventMessageMigrationTx {

    private final BundleAuditService auditService;

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void migrate(@NonNull BundleActionMessageDeprecated message) throws BundleException {
        List<AuditRecord> auditRecords = auditService.getAuditRecordBySubjectReference(Long.toString(message.getSubjectId()));
        if (auditRecords.isEmpty()) {
            log.warn("No audit records found for subject reference {}. Skipping message {}", message.getSubjectId(), message);
            return;
        }
        // Only the first record in the returned list is updated; which record that is depends on
        // the order in which the service returns them.
        AuditRecord latest = auditRecords.get(0);
        String eventMessage = getMarkdown(message);
        auditService.updateAuditEventMessageRecord(latest.getAuditId(), eventMessage);
    }

    @NonNull
    private static String getMarkdown(@NonNull BundleActionMessageDeprecated message) {
        // isBlank treats null, empty and whitespace-only links alike and returns the plain text;
        // otherwise text and link are combined by buildMarkdownLink.
        if (StringUtils.isBlank(message.getLink())) {
            return  message.getText();
        }
        return BundleMessageUtils.buildMarkdownLink(message.getText(), message.getLink());
    }
}
