package com.jalrenor.bh.util;

import jakarta.annotation.Nullable;

import java.util.Objects;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility functions for DAO services.
 */
@UtilityClass
public class BundleDaoUtils {

    /**
     * Converts a nullable {@link Integer} value to a {@link Long}, preserving {@code null} values.
     */
    @Nullable
    public static Long asLong(@Nullable Integer value) {
        // Widening int to long is exact, so every non-null Integer keeps its value.
        return value != null ? value.longValue() : null;
    }

    /**
     * Truncates the given {@code createdBy} string to fit within the allowed database column limit.
     */
    public static String abbreviateCreatedBy(@NonNull String createdBy) {
        // An empty marker makes this a plain cut with no ellipsis. A 300-character value keeps its
        // first 255 characters. Values of 255 characters or fewer come back unchanged.
        return StringUtils.abbreviate(createdBy, "", 0, BundleConstants.RB_CREATED_BY_LIMIT);
    }

    /**
     * Checks if the provided exception (or any of its causes) represents a database unique constraint violation.
     */
    public static boolean isUniqueConstraintException(@NonNull Throwable e) {
        // A null message is skipped rather than failing, so the check moves on to the cause.
        String message = e.getMessage();
        if (Objects.nonNull(message) && containsUniqueConstraintMessage(message)) {
            return true;
        }

        // Walks the cause chain recursively, so a driver exception wrapped in framework exceptions
        // is still recognised.
        Throwable cause = e.getCause();
        return Objects.nonNull(cause) && isUniqueConstraintException(cause);
    }

    private static boolean containsUniqueConstraintMessage(@NonNull String message) {
        // Matching ignores case and looks for substrings, so any message containing one of these
        // phrases counts as a unique-key clash.
        String lowercaseMessage = message.toLowerCase();
        return lowercaseMessage.contains("duplicate key")
                || lowercaseMessage.contains("unique constraint")
                || lowercaseMessage.contains("duplicate entry");
    }
}
