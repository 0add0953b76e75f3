/*
 * Reduces a possibly null user-agent string to one of five fixed source keys.
 */
package com.jalrenor.bh.util;

import jakarta.annotation.Nullable;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

@UtilityClass
public class BundleMappingUtils {

    @NonNull
    public static String getSourceAgentKey(@Nullable final String userAgent) {
        // Checks run in order and the first match wins; an agent matching none falls through to
        // "api".
        if ("application".equals(userAgent)) {
            return "application";
        } else if (BundleRequestUtils.isBrowserUserAgent(userAgent)) {
            return "browser";
        } else if (BundleRequestUtils.isJFrogCliUserAgent(userAgent)) {
            return "cli";
        } else if (BundleRequestUtils.isSystemUserAgent(userAgent)) {
            return "system";
        } else {
            return "api";
        }
    }

}
