/*
 * Lists release bundle states, and byOrdinal turns a stored numeric ID back into a constant by its
 * declaration position, so reordering or inserting constants changes what each stored ID means.
 */
package com.jalrenor.bh.model.enums.status;

import com.jalrenor.bh.acl.error.BundleInternalServerException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;

import java.util.Arrays;

public enum BundleStatus {
    PROCESSING,
    FAILED,
    PENDING,
    COMPLETED,
    REJECTED,
    DELETING;

    /**
     * Scans all constants for a matching ordinal, so 3 gives COMPLETED, while -1 or 6 throws an
     * internal server error that names the bad ID.
     */
    public static BundleStatus byOrdinal(int ordinal) throws BundleInternalServerException {
        return Arrays.stream(values())
                .filter(status -> status.ordinal() == ordinal)
                .findAny()
                .orElseThrow(() -> BundleExceptionFactory.buildInternalServerException("Invalid Release Bundle status ID: %d", ordinal));
    }
}
