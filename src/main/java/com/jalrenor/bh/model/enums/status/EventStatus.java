package com.jalrenor.bh.model.enums.status;

import com.jalrenor.bh.acl.error.BundleInternalServerException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;

import java.util.Arrays;

import lombok.NonNull;

/** Status of an audited event, resolved from its stored ordinal.
 */
public enum EventStatus {
    /**
     * Each ordinal here is a status ID, with STARTED=0 and UPDATING=17. Add new statuses only at
     * the end.
     */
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
    EVIDENCE,
    MOVED,
    ROLLING_BACK,
    ROLLBACK_FAILED,
    WARNING,
    /** Required for draft creation in on-demand signing. */
    DRAFT,
    /** Required for updating DRAFT release bundle in on-demand signing. */
    UPDATING;

    @NonNull
    public static EventStatus byOrdinal(final int ordinal) throws BundleInternalServerException {
        return Arrays.stream(values())
                .filter(status -> status.ordinal() == ordinal)
                .findAny()
                .orElseThrow(() ->
                        BundleExceptionFactory.buildInternalServerException("Invalid Audit Event Status ID: %d", ordinal));
    }

    /**
     * Only the three *_FAILED statuses count. ABORTED, CANCELED, PARTIAL and WARNING do not.
     */
    public boolean isError() {
        return this == FAILED || this == ROLLBACK_FAILED || this == DELETION_FAILED;
    }

    /**
     * MOVED is treated as a successful terminal outcome, just like COMPLETED.
     */
    public boolean isCompletedOrMoved() {
        return this == COMPLETED || this == MOVED;
    }
}
