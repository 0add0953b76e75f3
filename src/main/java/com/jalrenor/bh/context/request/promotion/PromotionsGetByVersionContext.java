/*
 * Binds and validates the query parameters of a promotions request via JAX-RS and Bean Validation,
 * then hands them out in resolved form. Its getters turn the raw values into option types:
 * filter_by is passed through BundleRequestUtils.sanitizeParamValue, order_by becomes a
 * PromotionSortOption with "stage" folded into "environment", and order_asc becomes a
 * BundleSortDirectionOption.
 */
package com.jalrenor.bh.context.request.promotion;

import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.context.request.bundle.options.BundleSortDirectionOption;
import com.jalrenor.bh.context.request.promotion.options.PromotionSortOption;
import com.jalrenor.bh.util.BundleRequestUtils;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.PositiveOrZero;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@Getter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
@EqualsAndHashCode(callSuper = true)
public class PromotionsGetByVersionContext extends BundleVersionBaseContext {
    @Setter
    @QueryParam("include")
    private String include;

    @QueryParam("filter_by")
    private String filterBy;

    /**
     * The whole value must match one listed word, so anything reaching getOrderBy is either a
     * PromotionSortOption alias or "stage"; "created" and "created_millis" both resolve to
     * PROMOTION_CREATED.
     */
    @Setter
    @QueryParam("order_by")
    @DefaultValue("created")
    @Pattern(regexp = "created|created_millis|created_by|environment|stage", message = "Supported values for the 'order_by' parameter include {created, created_millis, created_by, environment, stage}")
    private String orderBy;

    /**
     * A primitive boolean, so an absent order_asc parameter binds as false.
     */
    @QueryParam("order_asc")
    private boolean orderAsc;

    @QueryParam("offset")
    @DefaultValue("0")
    @PositiveOrZero(message = "The 'offset' parameter must be a positive number or zero")
    private Integer offset;

    /**
     * Accepted range is 1 to 1000 inclusive, and the default sits at the upper bound.
     */
    @QueryParam("limit")
    @DefaultValue("1000")
    @Positive(message = "The 'limit' parameter must be a positive number")
    @Max(value = 1000, message = "The 'limit' parameter must be less than or equal to 1000")
    private Integer limit;

    @NonNull
    public String getFilterBy() {
        return BundleRequestUtils.sanitizeParamValue(this.filterBy);
    }

    @NonNull
    public PromotionSortOption getOrderBy() {
        // PromotionSortOption.resolve compares case-sensitively, so "stage" is rewritten to
        // "environment", which resolves to PROMOTION_ENVIRONMENT; an unvalidated value such as
        // "Created" would throw an internal server error.
        String orderBy = this.orderBy;
        // "stage" is accepted as an alias of "environment"
        if (orderBy.equalsIgnoreCase("stage")) {
            orderBy = "environment";
        }

        return PromotionSortOption.resolve(orderBy);
    }

    @NonNull
    public BundleSortDirectionOption getOrderDirection() {
        return BundleSortDirectionOption.resolve(this.orderAsc);
    }
}
