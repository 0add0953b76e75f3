/*
 * Names four origins a release bundle can have, each paired with a lowercase back-office name, and
 * sorts them into two overlapping flags, with APPTRUST_RECEIVED counting as both apptrust and
 * received. The back-office name of the origin held by ApplicationContextUtils can be read
 * statically.
 */
package com.jalrenor.bh.model.enums.bundle;

import com.jalrenor.bh.acl.error.BundleInternalServerException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.util.ApplicationContextUtils;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

@AllArgsConstructor
@Getter
public enum BundleOrigin {
    RLM("rlm"),
    APPTRUST("apptrust"),
    RECEIVED("received"),
    APPTRUST_RECEIVED("apptrust_received");

    private final String backofficeOriginName;

    public boolean isApptrust() {
        return this == APPTRUST || this == APPTRUST_RECEIVED;
    }

    public boolean isReceived() {
        return this == RECEIVED || this == APPTRUST_RECEIVED;
    }

    @NonNull
    public static BundleOrigin byOrdinal(final int ordinal) throws BundleInternalServerException {
        // Ordinal 3 gives APPTRUST_RECEIVED; values outside 0 to 3 throw an internal-server
        // exception instead of returning null.
        return Arrays.stream(values())
                .filter(status -> status.ordinal() == ordinal)
                .findAny()
                .orElseThrow(() ->
                        BundleExceptionFactory.buildInternalServerException("Invalid Release Bundle origin: %d", ordinal));
    }

    @NonNull
    public static String extractBackofficeOriginName() {
        return ApplicationContextUtils.getBundleOrigin().getBackofficeOriginName();
    }
}
