/*
 * Converts ISO-8601 text to epoch milliseconds in UTC, with parse failures reported as bad-request
 * BundleExceptions. A bare yyyy-MM-dd date is matched first by a regex and resolved to a UTC
 * midnight, optionally the next day's. Any other string goes to Instant.parse.
 */
package com.jalrenor.bh.util;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.regex.Pattern;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

@UtilityClass
public class BundleDateUtils {
    private static final Pattern LOCAL_DATE_PATTERN = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

    public static long dateToEpochSecond(@NonNull String dateTime, boolean isInclusive) throws BundleException {
        try {
            // Only the shape is checked here, so a string like four digits, an impossible month
            // and a day passes the regex and then fails in LocalDate.parse, landing in the catch.
            if (LOCAL_DATE_PATTERN.matcher(dateTime).matches()) {
                return getUtcEpochMillis(LocalDate.parse(dateTime), isInclusive);
            }

            // Otherwise, assume a full ISO-8601 instant
            return Instant.parse(dateTime).toEpochMilli();
        } catch (RuntimeException e) {
            // Catching RuntimeException covers the parse exceptions from both branches and turns
            // them into one bad-request error that quotes the input.
            throw BundleExceptionFactory.buildBadRequestException(e, "Invalid date format: %s", dateTime);
        }
    }

    public static long getEpochMillis(@NonNull String isoDateTime) {
        return Instant.parse(isoDateTime).toEpochMilli();
    }

    // Inclusive dates resolve to the start of the following UTC day
    private static long getUtcEpochMillis(@NonNull LocalDate localDate, boolean inclusive) {
        if (inclusive) {
            localDate = localDate.plusDays(1);
        }
        // Midnight is taken at ZoneOffset.UTC, so the result does not depend on the JVM's default
        // zone.
        return localDate.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
    }
}
