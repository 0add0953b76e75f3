/*
 * Lists promotion schema versions V1 to V4 and maps an int ordinal back to its constant.
 */
package com.jalrenor.bh.model.enums.schema;

import com.jalrenor.bh.acl.error.BundleInternalServerException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;

import java.util.Arrays;

import lombok.NonNull;

public enum PromotionSchema {
    V1, V2, V3, V4;

    @NonNull
    public static PromotionSchema byOrdinal(final int ordinal) throws BundleInternalServerException {
        // Ordinal 3 resolves to V4 and 4 or above throws, so reordering constants would change
        // which version an existing ordinal means.
        return Arrays.stream(values())
                .filter(status -> status.ordinal() == ordinal)
                .findAny()
                .orElseThrow(() ->
                        BundleExceptionFactory.buildInternalServerException("Invalid promotion schema: %d", ordinal));
    }
}
