package com.jalrenor.bh.migration.model.record;

import com.jalrenor.bh.acl.error.BundleInternalServerException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.model.enums.status.EventStatus;

import java.util.Arrays;

import lombok.NonNull;

/**
 * Available statuses of a release bundle in the previous data structure.
 *
 * Deprecated statuses are PENDING, REJECTED
 */
public enum BundleStatusV1 {
    /**
     * Declaration order is the status ID stored in the DB. Reordering or inserting constants
     * changes how stored rows are read.
     */
    PROCESSING,
    FAILED,
    PENDING,
    COMPLETED,
    REJECTED,
    DELETING,
    UNVERIFIED;

    /**
     * Get the status related to the status ID.
     *
     * @param ordinal The ID of the bundle status in the DB.
     * @return The {@link BundleStatusV1}
     * @throws BundleInternalServerException Thrown when the provided ID is not an ordinal for an existing {@link BundleStatusV1}
     */
    public static BundleStatusV1 byOrdinal(int ordinal) throws BundleInternalServerException {
        // An ID outside 0..6 throws rather than returning null.
        return Arrays.stream(values())
                .filter(status -> status.ordinal() == ordinal)
                .findAny()
                .orElseThrow(() -> BundleExceptionFactory.buildInternalServerException("Invalid Release Bundle status ID: %d", ordinal));
    }

    @NonNull
    public EventStatus toEventStatus() {
        return switch (this) {
            case PROCESSING -> EventStatus.STARTED;
            case FAILED -> EventStatus.FAILED;
            // The deprecated statuses have no event status, so converting them always throws a
            // not-implemented exception.
            case PENDING, REJECTED ->
                    throw BundleExceptionFactory.buildNotImplementedException(name());
            case COMPLETED -> EventStatus.COMPLETED;
            case DELETING -> EventStatus.DELETING;
            case UNVERIFIED -> EventStatus.UNVERIFIED;
        };
    }
}
