/*
 * Binds the query for listing the versions of one received Release Bundle, named by a path
 * segment. BundleReceivedVersionArtifactsContext extends it with a version segment and its own
 * sort column. The source project defaults to "default" and the pattern to "*".
 */
package com.jalrenor.bh.context.request.bundle.received;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.PositiveOrZero;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Lists the versions of a received Release Bundle that match a wildcard pattern.
 */
@Getter
@NoArgsConstructor
public class BundleReceivedVersionsContext {
    @PathParam("release_bundle_name")
    private String bundleName;

    /**
     * Binds to "default" when absent.
     */
    @QueryParam("source_project_key")
    @DefaultValue("default")
    private String sourceProjectKey;

    @QueryParam("pattern")
    @DefaultValue("*")
    private String pattern;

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
