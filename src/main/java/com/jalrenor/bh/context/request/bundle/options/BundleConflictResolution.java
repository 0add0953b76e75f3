/*
 * Maps a request string to one of two conflict-handling modes, failing as a bad request when no
 * mode matches.
 */
package com.jalrenor.bh.context.request.bundle.options;

import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;

import java.util.Arrays;

import lombok.NonNull;

public enum BundleConflictResolution {
    AUTOMATIC,
    MANUAL;

    @NonNull
    public static BundleConflictResolution resolve(@NonNull String value) {
        // The constant name is matched ignoring case, so "manual" and "MANUAL" both give MANUAL.
        return Arrays.stream(values())
                .filter(option -> option.name().equalsIgnoreCase(value))
                .findAny()
                .orElseThrow(() -> BundleExceptionFactory.buildBadRequestException("Invalid option: %s", value));
    }
}
