/*
 * Converts an order-by request string into a list of (summary sort field, direction) pairs, each
 * field carrying the column name it sorts on.
 */
package com.jalrenor.bh.context.request.bundle.options;

import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.util.BundleRequestUtils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

import org.apache.commons.lang3.tuple.Pair;

@Getter
@AllArgsConstructor
public enum BundleSummaryOrderOption {
    RELEASE_BUNDLE_NAME("bundle_name"),
    RELEASE_BUNDLE_VERSION("bundle_version");

    /**
     * Column the option sorts on, read through the Lombok-generated getter.
     */
    private final String columnName;

    public static @NonNull List<Pair<BundleSummaryOrderOption, BundleSortDirectionOption>> resolveAll(@NonNull String orderBy) {
        List<Pair<BundleSummaryOrderOption, BundleSortDirectionOption>> result = new LinkedList<>();
        // parseOrderBy supplies raw field names already paired with resolved directions; pairs are
        // appended in its iteration order, and the first unknown field throws, discarding the
        // partial list.
        BundleRequestUtils.parseOrderBy(orderBy).forEach((orderOptionRaw, directionOption) -> {
            BundleSummaryOrderOption orderOption = resolve(orderOptionRaw);
            result.add(Pair.of(orderOption, directionOption));
        });
        return result;
    }

    /**
     * Matches the constant name ignoring case, so "release_bundle_name" resolves while the column
     * name "bundle_name" fails with a bad request.
     */
    private static @NonNull BundleSummaryOrderOption resolve(@NonNull String value) {
        return Arrays.stream(values())
                .filter(option -> option.name().equalsIgnoreCase(value))
                .findAny()
                .orElseThrow(() -> BundleExceptionFactory.buildBadRequestException("Invalid filter option: %s", value));
    }
}
