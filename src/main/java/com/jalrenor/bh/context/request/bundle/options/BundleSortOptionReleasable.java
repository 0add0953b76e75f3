/*
 * Sort orders for releasables, each holding a template whose placeholder takes the direction and
 * which adds the other column as an ascending tiebreak.
 */
package com.jalrenor.bh.context.request.bundle.options;

import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

@Getter
@AllArgsConstructor
public enum BundleSortOptionReleasable {
    /**
     * Putting DESC in place of %s gives "package_type DESC, releasable_name ASC".
     */
    PACKAGE_TYPE("package_type %s, releasable_name ASC"),
    RELEASABLE_NAME("releasable_name %s, package_type ASC");

    private final String template;

    /**
     * Matched by constant name ignoring case; unknown names give an internal server error.
     */
    public static @NonNull BundleSortOptionReleasable resolve(@NonNull String value) {
        return Arrays.stream(values())
                .filter(option -> option.name().equalsIgnoreCase(value))
                .findAny()
                .orElseThrow(() -> BundleExceptionFactory.buildInternalServerException("Invalid sort option: %s", value));
    }
}
