package com.jalrenor.bh.model.audit;

import com.jalrenor.bh.dao.record.AuditRecord;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;

import lombok.NonNull;

/**
 * Identifies the subject of an audit entry.
 *
 * @param subjectType      The type of the audited subject.
 * @param subjectReference The reference to the subject being audited.
 */
public record AuditSubjectKey(
        @NonNull AuditSubjectType subjectType,
        @NonNull String subjectReference) {

    /**
     * Builds the key from an audit record. Lombok null checks throw if the record's type or
     * reference is null.
     */
    public AuditSubjectKey(@NonNull AuditRecord auditRecord) {
        this(auditRecord.getSubjectType(), auditRecord.getSubjectReference());
    }
}
