/*
 * Replaces characters that are disallowed in bundle names, versions and environment names, and
 * checks name and version lengths against fixed limits.
 */
package com.jalrenor.bh.util;

import java.util.regex.Pattern;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.RegExUtils;

@UtilityClass
public class BundleSanitizationUtils {
    private static final Pattern
            /**
            * Restricted characters for {@code releaseBundleVersion}.
            * Note: The '+' character is allowed in the middle of the version string, 
            * but not permitted as the first character.
            */
            RBV2_RESTRICTED_CHARS_FOR_BUNDLE_VERSION =
                    Pattern.compile("(^[+])|([^\\w\\-.+])"),
            /**
            * Restricted characters for {@code releaseBundleName}.
            */
            RBV2_RESTRICTED_CHARS_FOR_BUNDLE_NAME =
                    Pattern.compile("[^\\w\\-.]"),
            /**
            * Restricted characters for {@code environment}.
            */
            ENV_RESTRICTED_CHARS =
                    Pattern.compile("[^a-zA-Z0-9\\-]");

    @NonNull
    public static String sanitizeBuildVersion(@NonNull String bundleIdentifier) {
        // A leading '+' and any character outside letters, digits, underscore, '-', '.' and '+'
        // each become one '_', so "+1.0 rc" becomes "_1.0_rc".
        return RegExUtils.replaceAll(bundleIdentifier, RBV2_RESTRICTED_CHARS_FOR_BUNDLE_VERSION, "_");
    }

    @NonNull
    public static String sanitizeBuildName(@NonNull String bundleIdentifier) {
        // Names also reject '+', so "app+x" becomes "app_x".
        return RegExUtils.replaceAll(bundleIdentifier, RBV2_RESTRICTED_CHARS_FOR_BUNDLE_NAME, "_");
    }

    @NonNull
    public static String sanitizeEnvironmentName(@NonNull String envIdentifier) {
        // Environment names keep only ASCII letters, digits and '-'; anything else becomes '-', so
        // "eu_west 1" becomes "eu-west-1".
        return RegExUtils.replaceAll(envIdentifier, ENV_RESTRICTED_CHARS, "-");
    }

    public static boolean isInvalidBundleNameLength(@NonNull String bundleName) {
        // Only lengths strictly above the limit count as invalid, so a name exactly RB_NAME_LIMIT
        // characters long passes.
        return bundleName.length() > BundleConstants.RB_NAME_LIMIT;
    }

    public static boolean isInvalidBundleVersionLength(@NonNull String bundleVersion) {
        return bundleVersion.length() > BundleConstants.RB_VERSION_LIMIT;
    }
}
