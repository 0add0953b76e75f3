/*
 * Binds a listing query over projects with paging. It has only getters and a no-argument
 * constructor, so JAX-RS fills the fields directly.
 */
package com.jalrenor.bh.context.request.bundle.base;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.PositiveOrZero;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
public class ProjectsContext {
    /** Comma-separated project keys. */
    @QueryParam("project_keys")
    private String projectKeys;

    /**
     * Defaults to 0, and negative values fail validation.
     */
    @QueryParam("offset")
    @DefaultValue("0")
    @PositiveOrZero(message = "The 'offset' parameter must be a positive number or zero")
    private Integer offset;

    /**
     * Defaults to 1000, and validation accepts 1 through 1000, so 0 and 1001 both fail.
     */
    @QueryParam("limit")
    @DefaultValue("1000")
    @Positive(message = "The 'limit' parameter must be a positive number")
    @Max(value = 1000, message = "The 'limit' parameter must be less than or equal to 1000")
    private Integer limit;
}
