/*
 * Read-only pairing of an audit record with the bundle version, bundle status and tag it belongs
 * to. The extra getters pass straight through to the wrapped audit record, so callers read its
 * created time, context, event status and subject without unwrapping it.
 */
package com.jalrenor.bh.dao.record.bundle;

import com.jalrenor.bh.dao.record.AuditRecord;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;

import java.beans.ConstructorProperties;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/**
 * The audit record combined with the bundle version name.
 */
@Value
@Builder(toBuilder = true)
@AllArgsConstructor(access = AccessLevel.PACKAGE,
        onConstructor = @__(@ConstructorProperties({"bundleVersion", "bundleStatus", "tag", "auditRecord"})))
public class BundleVersionAuditRecord {

    String bundleVersion;
    // bundleStatus is held separately from the audit record's own status, which getEventStatus
    // returns.
    EventStatus bundleStatus;
    String tag;
    AuditRecord auditRecord;

    // Each delegating getter throws NullPointerException when auditRecord is null, since nothing
    // guards that field.
    public long getCreated() {
        return auditRecord.getCreated();
    }

    public Map<String, Object> getContext() {
        return auditRecord.getContext();
    }

    public EventStatus getEventStatus() {
        return auditRecord.getEventStatus();
    }

    public AuditSubjectType getSubjectType() {
        return auditRecord.getSubjectType();
    }

    public String getSubjectReference() {
        return auditRecord.getSubjectReference();
    }
}
