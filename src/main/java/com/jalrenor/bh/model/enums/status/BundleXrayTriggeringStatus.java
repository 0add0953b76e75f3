/*
 * Holds three triggering states, NOT_APPLICABLE, TRIGGERED and NOT_TRIGGERED, and turns an int
 * ordinal back into one of them.
 */
package com.jalrenor.bh.model.enums.status;

import com.jalrenor.bh.acl.error.BundleInternalServerException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;

import java.util.Arrays;

import lombok.NonNull;

public enum BundleXrayTriggeringStatus {
    NOT_APPLICABLE,
    TRIGGERED,
    NOT_TRIGGERED;

    @NonNull
    public static BundleXrayTriggeringStatus byOrdinal(final int ordinal) throws BundleInternalServerException {
        // The position in the declaration is the key: 1 yields TRIGGERED, while 3 or a negative
        // value throws an internal-server exception.
        return Arrays.stream(values())
                .filter(status -> status.ordinal() == ordinal)
                .findAny()
                .orElseThrow(() ->
                        BundleExceptionFactory.buildInternalServerException("Invalid Bundle Xray triggering status ID: %d", ordinal));
    }
}
