/*
 * Lists the sides of a bundle, BOTH, SOURCE or TARGET, exposing each as its lowercase name and
 * rebuilding a constant from its int ordinal.
 */
package com.jalrenor.bh.model.enums.bundle;

import com.jalrenor.bh.acl.error.BundleInternalServerException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;

import java.util.Arrays;

import lombok.NonNull;

public enum BundleType {
    BOTH,
    SOURCE,
    TARGET;

    @NonNull
    public String getBundleType() {
        return name().toLowerCase();
    }

    @NonNull
    public static BundleType fromType(final int ordinal) throws BundleInternalServerException {
        // Ordinal 0 gives BOTH and 2 gives TARGET; any other value, negative included, throws an
        // internal-server exception.
        return Arrays.stream(values())
                .filter(status -> status.ordinal() == ordinal)
                .findAny()
                .orElseThrow(() ->
                        BundleExceptionFactory.buildInternalServerException("Invalid Release Bundle type: %d", ordinal));
    }
}
