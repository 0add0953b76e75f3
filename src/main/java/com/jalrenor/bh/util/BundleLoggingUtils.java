/*
 * Turns exceptions into a caller-facing message and writes them to a supplied SLF4J logger; for a
 * BundleException, the status code picks the log level and its public and internal messages form
 * the log text.
 */
package com.jalrenor.bh.util;

import com.jalrenor.bh.acl.error.base.BundleException;

import java.util.Objects;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

@UtilityClass
public class BundleLoggingUtils {

    public static final String DEFAULT_ERROR_MESSAGE = "Unexpected Bundle-Handler error";

    /**
     * Get the public API appropriate message for an exception.
     */
    @NonNull
    public static String getPublicErrorMessage(@NonNull final Exception e) {
        // Starting empty means any non-BundleException, or a BundleException with a blank public
        // message, falls back to DEFAULT_ERROR_MESSAGE.
        String message = "";
        if (e instanceof final BundleException bundleEx) {
            message = bundleEx.getPublicMessage();
        }
        return StringUtils.isBlank(message) ? DEFAULT_ERROR_MESSAGE : message;
    }

    /**
     * Log an exception thrown during asynchronous processing.
     */
    public static void logAsyncException(@NonNull final Exception e,
                                         @NonNull final Logger log) {
        if (e instanceof final BundleException bundleEx) {
            logBundleException(bundleEx, log);
        } else {
            log.error(DEFAULT_ERROR_MESSAGE, e);
        }
    }

    /**
     * Log the Bundle exception with correct log level.
     */
    public static void logBundleException(@NonNull final BundleException e,
                                          @NonNull final Logger log) {
        // Status 500 and up is logged at error level; lower codes go to trace if enabled, else
        // debug, so a 404 under an info-level logger is not logged.
        if (e.getStatusCode() >= 500) {
            log.error(buildLogMessage(e), e);
        } else if (log.isTraceEnabled()) {
            log.trace(buildLogMessage(e), e);
        } else if (log.isDebugEnabled()) {
            log.debug(buildLogMessage(e), e);
        }
    }

    @NonNull
    private static String buildLogMessage(@NonNull final BundleException e) {
        final StringBuilder message = new StringBuilder("Bundle-Handler:");
        message.append(" API={").append(e.getPublicMessage()).append("}");
        // The internal part is added only when it differs, e.g. API={Not found} EXT={lookup
        // failed}; equal or both-null messages give just the API part.
        if (!Objects.equals(e.getPublicMessage(), e.getInternalMessage())) {
            message.append(" EXT={").append(e.getInternalMessage()).append("}");
        }
        return message.toString();
    }

}
