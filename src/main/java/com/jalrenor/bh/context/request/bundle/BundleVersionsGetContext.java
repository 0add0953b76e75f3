/*
 * Lists the versions of one Release Bundle, with filters, includes, sorting and paging bound from
 * the query. The fields keep the raw strings and the getters turn them into typed values.
 * filter_by is sanitized, order_by maps to BundleSortOption and order_asc maps to
 * BundleSortDirectionOption.
 */
package com.jalrenor.bh.context.request.bundle;

import com.jalrenor.bh.context.converter.ToBundleVersionGetContext;
import com.jalrenor.bh.context.request.bundle.base.BundleNameBaseContext;
import com.jalrenor.bh.context.request.bundle.options.BundleSortDirectionOption;
import com.jalrenor.bh.context.request.bundle.options.BundleSortOption;
import com.jalrenor.bh.util.BundleRequestUtils;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.PositiveOrZero;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.experimental.SuperBuilder;

import org.apache.commons.lang3.StringUtils;

@Getter
@SuperBuilder
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class BundleVersionsGetContext extends BundleNameBaseContext implements ToBundleVersionGetContext {
    @QueryParam("filter_by")
    private String filterBy;

    @QueryParam("tag")
    private String tag;

    @QueryParam("release_status")
    private String releaseStatus;

    @QueryParam("include")
    private String include;

    /**
     * The pattern is case-sensitive and must match the whole value, so "Created" fails. When
     * absent, order_by defaults to "created".
     */
    @QueryParam("order_by")
    @DefaultValue("created")
    @Pattern(regexp = "created|created_by|release_bundle_name|release_bundle_version|release_bundle_semver",
            message = "Supported values for the 'order_by' parameter include {created, created_by, release_bundle_name, release_bundle_version, release_bundle_semver}")
    private String orderBy;

    /**
     * Binds to false when absent. getOrderDirection maps the flag to a direction on each call.
     */
    @QueryParam("order_asc")
    private boolean orderAsc;

    /**
     * Defaults to 0, and negative values fail validation.
     */
    @QueryParam("offset")
    @DefaultValue("0")
    @PositiveOrZero(message = "The 'offset' parameter must be a positive number or zero")
    private Integer offset;

    /**
     * Defaults to 1000, and valid values run from 1 to 1000, so 0 and 1001 both fail.
     */
    @QueryParam("limit")
    @DefaultValue("1000")
    @Positive(message = "The 'limit' parameter must be a positive number")
    @Max(value = 1000, message = "The 'limit' parameter must be less than or equal to 1000")
    private Integer limit;

    /**
     * Takes the place of Lombok's getter, so callers get the sanitized value instead of the raw
     * query text.
     */
    @NonNull
    public String getFilterBy() {
        return BundleRequestUtils.sanitizeParamValue(this.filterBy);
    }

    @NonNull
    public BundleSortOption getOrderBy() {
        return BundleSortOption.resolve(this.orderBy);
    }

    @NonNull
    public BundleSortDirectionOption getOrderDirection() {
        return BundleSortDirectionOption.resolve(this.orderAsc);
    }

    /** Whether the 'tag' or 'release_status' filters are used. */
    public boolean hasNewFilters() {
        // isNotBlank treats null, empty and whitespace-only values as absent, so a tag made only
        // of spaces, with no release status, gives false.
        return StringUtils.isNotBlank(tag) || StringUtils.isNotBlank(releaseStatus);
    }
}
