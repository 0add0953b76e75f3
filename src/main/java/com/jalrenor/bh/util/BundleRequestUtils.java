package com.jalrenor.bh.util;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.context.request.bundle.options.BundleSortDirectionOption;
import com.jalrenor.bh.model.enums.type.OverwriteStrategy;
import com.jalrenor.bh.model.enums.type.PromotionOverwriteStrategy;
import com.jalrenor.bh.model.enums.type.RollbackOverwriteStrategy;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

@UtilityClass
public class BundleRequestUtils {
    public static final String INCLUDE_MESSAGES = "messages";
    public static final String CREATED_MILLIS = "created_millis";
    private static final String INCLUDE_PERMISSIONS = "permissions";


    public static boolean getIncludeMessagesParam(@Nullable String include) {
        // Tokens are not trimmed, so "a, messages" does not match "messages".
        return parseQueryParamSet(include).contains(INCLUDE_MESSAGES);
    }

    public static boolean getIncludePermissionsParam(@Nullable String include) {
        return parseQueryParamSet(include).contains(INCLUDE_PERMISSIONS);
    }

    /**
     * Parses a multi-value query parameter
     * <p>
     * e.g. "release_bundle_id,repositories" => [ "release_bundle_id", "repositories" ]
     *
     * @param values the query value to parse, or null.
     */
    @NonNull
    public static Set<String> parseQueryParamSet(@Nullable String values) {
        // Without this check, "".split(",") would give the set {""}. Null is handled below and
        // also gives an empty set.
        if ("".equals(values)) {
            return Collections.emptySet();
        }
        // Duplicates collapse and inner empty tokens stay, e.g. "a,,a" gives {"a", ""}.
        return Optional.ofNullable(values)
                .map(value -> Arrays.stream(value.split(",")).collect(Collectors.toSet()))
                .orElse(Collections.emptySet());
    }

    /**
     * Sanitize the query parameter.
     * <p>
     * Removes every character other than word characters, '-', '.' and ','.
     * @param paramValue the HTTP query value to sanitize.
     */
    @NonNull
    public static String sanitizeParamValue(@Nullable String paramValue) {
        // Each disallowed character is dropped rather than replaced, e.g. "a b/c" gives "abc".
        // Null gives "".
        return Optional.ofNullable(paramValue)
                .map(value -> value.replaceAll("[^\\w\\-.,]", ""))
                .orElse("");
    }

    /**
     * Validates whether the provided User-Agent value is one of a browser source.
     * @param userAgent the User-Agent value of the source request/user.
     */
    public static boolean isBrowserUserAgent(@Nullable String userAgent) {
        // This is a case-insensitive prefix check, so "Mozilla/5.0 ..." matches.
        return Objects.nonNull(userAgent) && userAgent.toLowerCase().startsWith("mozilla");
    }

    /**
     * Validates whether the provided User-Agent value is one of JFrog Cli source.
     * @param userAgent the User-Agent value of the source request/user.
     */
    public static boolean isJFrogCliUserAgent(@Nullable String userAgent) {
        return Objects.nonNull(userAgent) && userAgent.toLowerCase().startsWith("jfrog-cli");
    }

    /**
     * Validates whether the provided User-Agent value is one of system source.
     * @param userAgent the User-Agent value of the source request/user.
     */
    public static boolean isSystemUserAgent(@Nullable String userAgent) {
        return Objects.nonNull(userAgent) && userAgent.equalsIgnoreCase("system");
    }

    /**
     * Parses "name:asc,created:desc" into a map that keeps the given order. A repeated key keeps
     * its first position but its last direction.
     */
    @NonNull
    public static Map<String, BundleSortDirectionOption> parseOrderBy(@NonNull String orderBy) {
        Map<String, BundleSortDirectionOption> result = new LinkedHashMap<>();
        for (String parts : orderBy.split(",")) {
            String[] keyValue = parts.split(":");
            // A missing or extra ':' rejects the whole value, as does an empty string, because ""
            // splits to one piece with no colon.
            if (keyValue.length != 2) {
                throw BundleExceptionFactory.buildBadRequestException("Invalid order key/value: %s", orderBy);
            }
            BundleSortDirectionOption directionOption = BundleSortDirectionOption.resolve(keyValue[1]);
            result.put(keyValue[0], directionOption);
        }
        return result;
    }

    @NonNull
    public static OverwriteStrategy getOverwriteStrategy(@Nullable String overwriteStrategy,
                                                         boolean isRollbackPromotion) throws BundleException {
        // Rollback and regular promotion resolve the strategy and its default from different
        // enums.
        return isRollbackPromotion ?
               RollbackOverwriteStrategy.resolveOrDefault(overwriteStrategy) :
               PromotionOverwriteStrategy.resolveOrDefault(overwriteStrategy);
    }
}
