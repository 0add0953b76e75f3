// Stand-in for the maker's metrics library type org.jfrog.metrics.backoffice.utils.MetricsUtils.
package org.jfrog.metrics.backoffice.utils;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.commons.codec.digest.DigestUtils;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class MetricsUtils {

    // Replaces a name by its SHA-256 hex digest, so that reports don't carry it
    public static String anonymize(String value) {
        return value == null ? null : DigestUtils.sha256Hex(value);
    }
}
