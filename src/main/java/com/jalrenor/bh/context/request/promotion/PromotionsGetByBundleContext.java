/*
 * Binds the listing of promotions for one Release Bundle name: include and filter strings, sort
 * column and direction, and paging. Getters take the place of Lombok's for the filter, the sort
 * column and the direction. The filter is sanitized through BundleRequestUtils, and the column and
 * direction are resolved to PromotionSortOption and BundleSortDirectionOption.
 */
package com.jalrenor.bh.context.request.promotion;

import com.jalrenor.bh.context.request.bundle.base.BundleNameBaseContext;
import com.jalrenor.bh.context.request.bundle.options.BundleSortDirectionOption;
import com.jalrenor.bh.context.request.promotion.options.PromotionSortOption;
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

@Getter
@SuperBuilder
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class PromotionsGetByBundleContext extends BundleNameBaseContext {
    @QueryParam("include")
    private String include;

    @QueryParam("filter_by")
    private String filterBy;

    /**
     * Beyond the columns of the other promotion searches, this also accepts created_millis and
     * stage. The match is exact and case-sensitive, and the default is "created".
     */
    @QueryParam("order_by")
    @DefaultValue("created")
    @Pattern(regexp = "created|created_millis|created_by|environment|stage|release_bundle_version", message = "Supported values for the 'order_by' parameter include {created, created_millis, created_by, environment, stage, release_bundle_version}")
    private String orderBy;

    /**
     * Binds to false when absent.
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
     * Defaults to 1000, and validation accepts 1 through 1000.
     */
    @QueryParam("limit")
    @DefaultValue("1000")
    @Positive(message = "The 'limit' parameter must be a positive number")
    @Max(value = 1000, message = "The 'limit' parameter must be less than or equal to 1000")
    private Integer limit;

    /**
     * Returns the sanitized filter, so callers never read the raw query text.
     */
    @NonNull
    public String getFilterBy() {
        return BundleRequestUtils.sanitizeParamValue(this.filterBy);
    }

    /**
     * Requires orderBy to be non-null. The query default "created" covers bound requests, but on
     * an instance built without order_by, equalsIgnoreCase throws NullPointerException.
     */
    @NonNull
    public PromotionSortOption getOrderBy() {
        // "stage" is accepted as an alias of "environment"
        return PromotionSortOption.resolve(this.orderBy.equalsIgnoreCase("stage") ? "environment" : this.orderBy);
    }

    @NonNull
    public BundleSortDirectionOption getOrderDirection() {
        return BundleSortDirectionOption.resolve(this.orderAsc);
    }
}
