package com.jalrenor.bh.service;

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
}
