/*
 * Two authorization kinds for a promotion, resolvable either from an int ordinal or from a name
 * written in any letter case.
 */
package com.jalrenor.bh.model.enums.type;

import com.jalrenor.bh.acl.error.BundleInternalServerException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;

import java.util.Arrays;

import lombok.NonNull;

public enum PromotionAuthorizationType {
    UNDEFINED,
    APP_TRUST_AUTHORIZED_PROMOTION;

    @NonNull
    public static PromotionAuthorizationType byOrdinal(final int ordinal) throws BundleInternalServerException {
        // Ordinal 1 gives APP_TRUST_AUTHORIZED_PROMOTION; any value other than 0 or 1 throws an
        // internal-server exception.
        return Arrays.stream(values())
                .filter(type -> type.ordinal() == ordinal)
                .findAny()
                .orElseThrow(() ->
                        BundleExceptionFactory.buildInternalServerException("Invalid PromotionAuthorizationType ID: %d", ordinal));
    }

    @NonNull
    public static PromotionAuthorizationType resolve(@NonNull final String value) {
        // Matching ignores case, so "undefined" gives UNDEFINED; an unknown name throws an
        // internal-server exception, as there is no default.
        return Arrays.stream(values())
                .filter(option -> option.name().equalsIgnoreCase(value))
                .findAny()
                .orElseThrow(() ->
                        BundleExceptionFactory.buildInternalServerException("Invalid promotion authorization type: %s", value));
    }
}
