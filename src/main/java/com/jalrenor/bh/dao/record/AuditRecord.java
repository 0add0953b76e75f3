/*
 * Immutable audit event row for a release bundle. Its builder's toBuilder lets callers copy a
 * record and change single fields, and parseCtx turns JSON context text into the map field.
 */
package com.jalrenor.bh.dao.record;

import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;
import com.jalrenor.bh.util.BundleJsonUtils;

import jakarta.annotation.Nullable;

import java.util.Map;
import java.util.Objects;

import lombok.Builder;
import lombok.Value;

@Builder(toBuilder = true)
@Value
public class AuditRecord {
    long auditId;
    long releaseBundleId;
    String serviceId;
    EventStatus eventStatus;
    AuditSubjectType subjectType;
    String subjectReference;
    long created;
    String createdBy;
    Map<String, Object> context;
    String eventSummary;
    String eventMessage;

    /**
     * Null text gives null rather than an empty map; non-null text is parsed with the snake_case
     * JSON mapper.
     */
    @Nullable
    public static Map<String, Object> parseCtx(@Nullable String ctxStr) {
        return Objects.isNull(ctxStr) ? null : BundleJsonUtils.JSON_MAPPER_SNAKE_CASE.readValueToMap(ctxStr);
    }
}
