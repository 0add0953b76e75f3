package com.jalrenor.bh.util;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;

import jakarta.annotation.Nullable;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.regex.Pattern;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

/**
 * Utility class for date-time conversions shared across services.
 */
@UtilityClass
public class BundleDateTimeUtils {

    /**
     * Regex matches "yyyy-MM-dd"
     */
    private static final Pattern LOCAL_DATE_PATTERN = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

    /**
     * Pre-configured formatter for consistent ISO-formatted timestamps with UTC timezone.
     * Pattern: yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
     */
    private static final DateTimeFormatter ISO_FORMATTER_WITH_TIMEZONE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                    .withZone(ZoneOffset.UTC);

    /**
     * Flexible formatter that handles multiple timezone formats:
     * - UTC with Z suffix
     * - ISO offset with colon (e.g., +02:00)
     * - ISO offset without colon (e.g., +0200)
     */
    private static final DateTimeFormatter FLEXIBLE_DATE_TIME_FORMATTER =
            new DateTimeFormatterBuilder()
                    .append(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                    .appendPattern("[XXX][XX]")
                    .toFormatter();

    /**
     * Parses an ISO date time string to epoch milliseconds.
     * Handles multiple timezone formats.
     */
    public static long parseIsoDateTime(@NonNull String isoDateTime) {
        // The offset pattern is optional, but without an offset Instant::from cannot resolve an
        // instant and throws DateTimeException. "1970-01-01T02:00:00+02:00" and
        // "1970-01-01T00:00:00Z" both give 0.
        return FLEXIBLE_DATE_TIME_FORMATTER
                .parse(isoDateTime, Instant::from)
                .toEpochMilli();
    }

    /**
     * Formats the given epoch millis value as an ISO-8601 date-time string with UTC timezone.
     * Pattern: yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
     */
    @NonNull
    public static String formatIsoDateTime(long epochMillis) {
        // The zone is fixed to UTC, so output always ends in a literal 'Z' and has millisecond
        // precision. 0 gives "1970-01-01T00:00:00.000Z".
        return ISO_FORMATTER_WITH_TIMEZONE.format(Instant.ofEpochMilli(epochMillis));
    }

    /**
     * Formats an epoch millis value as an ISO-8601 date-time string with UTC timezone.
     * Pattern: yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
     * If epochMillis is 0 or negative, returns null.
     */
    @Nullable
    public static String formatIsoDateTimeOptional(long epochMillis) {
        // 0 and negatives are treated as "not set". The epoch itself therefore formats as null
        // here.
        return epochMillis > 0 ? formatIsoDateTime(epochMillis) : null;
    }

    /**
     * Converts a yyyy-MM-dd formatted date string, or an ISO instant string, to its corresponding epoch
     * milliseconds in UTC.
     * If `isInclusive` is {@code true} in a range query, 1 day is added to the `dateTime` that is usually
     * the "To" date of the range query, to make sure the given date is inclusive in the range.
     */
    public static long dateToEpochMillis(@NonNull String dateTime, boolean isInclusive) throws BundleException {
        try {
            // The regex only checks the shape. LocalDate.parse still rejects impossible values
            // such as month 13, and the catch below handles that.
            if (LOCAL_DATE_PATTERN.matcher(dateTime).matches()) {
                return getUtcEpochMillis(LocalDate.parse(dateTime), isInclusive);
            } else {
               // isInclusive applies only to the date-only form. An instant string is returned
               // exactly as given.
               return Instant.parse(dateTime).toEpochMilli();
            }
        } catch (RuntimeException ex) {
           // Every parse failure becomes a bad-request error that carries the rejected input.
           throw BundleExceptionFactory.buildBadRequestException(ex, "Invalid date format: %s", dateTime);
        }
    }

    /**
     * Converts an ISO format date string to its corresponding epoch milliseconds in UTC.
     */
    public static long getEpochMillis(@NonNull String isoDateTime) {
        // Unlike dateToEpochMillis, a malformed value surfaces as DateTimeParseException, not as a
        // bad-request error.
        return Instant.parse(isoDateTime).toEpochMilli();
    }

    private static long getUtcEpochMillis(@NonNull LocalDate localDate, boolean inclusive) {
        // Add one day to the date and convert it to UTC epoch millis.
        // This ensures the date range is inclusive of the entire day
        if (inclusive) {
            localDate = localDate.plusDays(1L);
        }
        // "1970-01-01" gives 0, or 86400000 when inclusive. That is the start of the next day, so
        // an exclusive upper bound still covers the whole requested day.
        return localDate.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    /**
     * Returns the current time, or one millisecond after the given start time if the clock is not past it,
     * so that audit timestamps stay ordered.
     */
    public static long auditTimestampAfter(long startedAtMillis) {
        // Always strictly greater than startedAtMillis, even if the clock stands still or steps
        // back. Start 1000 with clock 1000 gives 1001; with clock 1500 it gives 1500.
        return Math.max(System.currentTimeMillis(), startedAtMillis + 1L);
    }
}
