package com.jalrenor.bh.migration.model.record;

import com.jalrenor.bh.acl.error.BundleInternalServerException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.model.enums.status.EventStatus;

import java.util.Arrays;

import lombok.NonNull;

/**
 * Promotion statuses of the previous data structure. The ordinal is the status ID stored in the
 * DB, so the constant order must not change.
 */
public enum PromotionStatusV1 {
    PROCESSING,
    FAILED,
    PENDING,
    COMPLETED,
    REJECTED,
    DELETING,
    SCANNING,
    UNVERIFIED;

    /**
     * Get the enum constant corresponding to the given ordinal.
     *
     * @param ordinal an ordinal of an enum constant
     * @return the enum constant corresponding to the given ordinal
     * @throws BundleInternalServerException if the given ordinal is invalid
     */
    public static @NonNull PromotionStatusV1 byOrdinal(final int ordinal) throws BundleInternalServerException {
        // An ID outside 0..7 throws rather than yielding null.
        return Arrays.stream(values())
                .filter(status -> status.ordinal() == ordinal)
                .findAny()
                .orElseThrow(() -> BundleExceptionFactory.buildInternalServerException("Invalid promotion status ID: %d", ordinal));
    }

    @NonNull
    public EventStatus toEventStatus() {
        return switch (this) {
            case PROCESSING -> EventStatus.STARTED;
            case FAILED -> EventStatus.FAILED;
            // PENDING and REJECTED have no event status, so converting them always throws.
            case PENDING, REJECTED -> throw BundleExceptionFactory.buildNotImplementedException(name());
            case COMPLETED -> EventStatus.COMPLETED;
            case DELETING -> EventStatus.DELETING;
            case SCANNING -> EventStatus.SCANNING;
            case UNVERIFIED -> EventStatus.UNVERIFIED;
        };
    }
}
