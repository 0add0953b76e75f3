/*
 * Lists promotion states in the same order as BundleStatus, and byOrdinal resolves a stored
 * numeric ID by declaration position, so reordering the constants changes the meaning of stored
 * IDs.
 */
package com.jalrenor.bh.model.enums.status;

import com.jalrenor.bh.acl.error.BundleInternalServerException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;

import java.util.Arrays;

public enum PromotionStatus {
    PROCESSING,
    FAILED,
    PENDING,
    COMPLETED,
    REJECTED,
    DELETING;

    /**
     * Matches on ordinal, so 4 gives REJECTED, and any value outside 0 to 5 throws an internal
     * server error with the ID in its message.
     */
    public static PromotionStatus byOrdinal(int ordinal) throws BundleInternalServerException {
        return Arrays.stream(values())
                .filter(status -> status.ordinal() == ordinal)
                .findAny()
                .orElseThrow(() -> BundleExceptionFactory.buildInternalServerException("Invalid promotion status ID: %d", ordinal));
    }
}
