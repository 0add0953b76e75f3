/*
 * Pairs an audit subject type with a count, built through a Lombok builder.
 */
package com.jalrenor.bh.dao.record;

import com.jalrenor.bh.model.enums.type.AuditSubjectType;

import lombok.Builder;
import lombok.Value;

@Builder
@Value
public class AuditSubjectTypeRecord {
    AuditSubjectType subjectType;
    int amount;
}
