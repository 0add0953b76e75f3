/*
 * Shared query for promotion searches: a project defaulting to "default", a direction flag and
 * paging. getOrderDirection maps order_asc into a BundleSortDirectionOption. The subclasses add
 * the search key and their own order_by.
 */
package com.jalrenor.bh.context.request.promotion;

import com.jalrenor.bh.context.request.bundle.options.BundleSortDirectionOption;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.PositiveOrZero;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.experimental.SuperBuilder;

/**
 * Searches the latest completed promotions of the Release Bundles of a project.
 */
@Getter
@SuperBuilder
@NoArgsConstructor
public class PromotionSearchBaseContext {
    /**
     * Binds to "default" when absent. This project key is a plain field here, not the one from
     * ProjectRepositoryBaseContext.
     */
    @QueryParam("project")
    @DefaultValue("default")
    private String project;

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

    @NonNull
    public BundleSortDirectionOption getOrderDirection() {
        return BundleSortDirectionOption.resolve(this.orderAsc);
    }
}
