/*
 * Two promotion kinds, resolved from an int ordinal and mapped to a matching AuditSubjectType.
 */
package com.jalrenor.bh.model.enums.type;

import com.jalrenor.bh.acl.error.BundleInternalServerException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;

import java.util.Arrays;

import lombok.NonNull;

public enum PromotionType {
    ENVIRONMENT,
    TARGETS;

    @NonNull
    public static PromotionType byOrdinal(final int ordinal) throws BundleInternalServerException {
        // Ordinal 0 gives ENVIRONMENT and 1 gives TARGETS; any other value throws an
        // internal-server exception.
        return Arrays.stream(values())
                .filter(type -> type.ordinal() == ordinal)
                .findAny()
                .orElseThrow(() ->
                        BundleExceptionFactory.buildInternalServerException("Invalid PromotionType ID: %d", ordinal));
    }

    @NonNull
    public static AuditSubjectType toAuditSubjectType(@NonNull final PromotionType promotionType) {
        // The switch covers both constants with no default, so a new constant fails compilation
        // until it is mapped here.
        return switch (promotionType) {
            case ENVIRONMENT -> AuditSubjectType.PROMOTION;
            case TARGETS -> AuditSubjectType.TARGETS_PROMOTION;
        };
    }
}
