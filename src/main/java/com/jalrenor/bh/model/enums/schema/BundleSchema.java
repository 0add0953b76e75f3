package com.jalrenor.bh.model.enums.schema;

import com.jalrenor.bh.acl.error.BundleInternalServerException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;

import java.util.Arrays;

import lombok.NonNull;

/**
 * Enum representing the available schemas.
 * Once you add a new schema, made sure to update LATEST constant.
 * Ordinal of every schema constant is used as a version and stored.
 * Hence old schemas shouldn't be removed or commented out. We should expect all
 * the existing versions on runtime.
 */
public enum BundleSchema {
    /**
     * V1 has ordinal 0, so a stored 4 resolves to V5. Append new versions only, and move LATEST by
     * hand.
     */
    V1, V2, V3, V4, V5;

    public static final BundleSchema LATEST = V5;

    @NonNull
    public static BundleSchema byOrdinal(final int ordinal) throws BundleInternalServerException {
        return Arrays.stream(values())
                .filter(status -> status.ordinal() == ordinal)
                .findAny()
                .orElseThrow(() ->
                        BundleExceptionFactory.buildInternalServerException("Invalid Release Bundle schema: %d", ordinal));
    }
}
