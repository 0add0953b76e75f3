/*
 * Lists the three promotion operation kinds and resolves them either from a name, ignoring case,
 * or from an ordinal; input that matches no constant raises an internal server error built by
 * BundleExceptionFactory.
 */
package com.jalrenor.bh.context.request.promotion.options;

import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;

import java.util.Arrays;

import lombok.NonNull;

public enum PromotionOperationType {
    COPY,
    MOVE,
    KEEP;

    @NonNull
    public static PromotionOperationType resolve(@NonNull String value) {
        return Arrays.stream(PromotionOperationType.values())
                .filter(option -> option.name().equalsIgnoreCase(value))
                .findAny()
                .orElseThrow(() -> BundleExceptionFactory.buildInternalServerException("Invalid promotion operation type: %s", value));
    }

    /**
     * Depends on declaration order (COPY=0, MOVE=1, KEEP=2), so reordering or inserting constants
     * changes what each int resolves to.
     */
    @NonNull
    public static PromotionOperationType resolve(int value) {
        return Arrays.stream(PromotionOperationType.values())
                .filter(option -> option.ordinal() == value)
                .findAny()
                .orElseThrow(() -> BundleExceptionFactory.buildInternalServerException("Invalid promotion operation value: %d", value));
    }
}
