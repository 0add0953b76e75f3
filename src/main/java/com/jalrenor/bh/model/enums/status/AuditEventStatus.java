/*
 * Audit event states, with a lookup from a numeric ID to the state at that position in the
 * declaration.
 */
package com.jalrenor.bh.model.enums.status;

import com.jalrenor.bh.acl.error.BundleInternalServerException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;

import java.util.Arrays;

public enum AuditEventStatus {
    STARTED,
    FAILED,
    COMPLETED,
    SCANNING,
    DELETED,
    ABORTED,
    PARTIAL,
    UNVERIFIED,
    DELETING,
    DELETION_FAILED,
    CANCELED,
    EVIDENCE;

    /**
     * IDs follow declaration order, so 2 gives COMPLETED while 12 or -1 throws; reordering or
     * inserting constants remaps stored IDs.
     */
    public static AuditEventStatus byOrdinal(int ordinal) throws BundleInternalServerException {
        return Arrays.stream(values())
                .filter(status -> status.ordinal() == ordinal)
                .findAny()
                .orElseThrow(() -> BundleExceptionFactory.buildInternalServerException("Invalid Audit Event Status ID: %d", ordinal));
    }
}
