/*
 * Binds the query for listing received Release Bundles: a wildcard pattern, a sort column and
 * direction, and paging. The class has no builder or setters, so JAX-RS injection is what fills
 * its fields.
 */
package com.jalrenor.bh.context.request.bundle.received;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.PositiveOrZero;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Lists the received Release Bundles whose name or latest version matches a wildcard pattern.
 */
@Getter
@NoArgsConstructor
public class BundleReceivedContext {
    /**
     * The default "*" lets an omitted pattern match every name.
     */
    @QueryParam("pattern")
    @DefaultValue("*")
    private String pattern;

    /** "name", "date_received" or a column name. */
    @QueryParam("order_by")
    @DefaultValue("date_received")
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
}
