/*
 * Holds three retrieval states for a promotion, NOT_APPLICABLE, RECEIVED and PENDING_RETRIEVAL,
 * and turns an int ordinal back into one of them.
 */
package com.jalrenor.bh.model.enums.status;

import com.jalrenor.bh.acl.error.BundleInternalServerException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;

import java.util.Arrays;

import lombok.NonNull;

public enum PromotionXrayRetrievalStatus {
    NOT_APPLICABLE,
    RECEIVED,
    PENDING_RETRIEVAL;

    @NonNull
    public static PromotionXrayRetrievalStatus byOrdinal(final int ordinal) throws BundleInternalServerException {
        // Ordinal 2 yields PENDING_RETRIEVAL; moving a constant would change which state an
        // existing ordinal means, and values outside 0 to 2 throw.
        return Arrays.stream(values())
                .filter(status -> status.ordinal() == ordinal)
                .findAny()
                .orElseThrow(() ->
                        BundleExceptionFactory.buildInternalServerException("Invalid Promotion Xray retrieval status ID: %d", ordinal));
    }
}
