/*
 * Reads one Release Bundle version, adding optional paging of its artifacts to the inherited
 * identity.
 */
package com.jalrenor.bh.context.request.bundle;

import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;

import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.PositiveOrZero;
import jakarta.ws.rs.QueryParam;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Reads a Release Bundle version; offset and limit page its artifacts (all of them when absent).
 */
@Getter
@SuperBuilder
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class BundleVersionGetContext extends BundleVersionBaseContext {
    /**
     * Boxed Integer, so an absent parameter stays null. Bean validation treats null as valid, so
     * only a supplied offset must be zero or more.
     */
    @QueryParam("offset")
    @PositiveOrZero(message = "The 'offset' parameter must be a positive number or zero")
    private Integer offset;

    /**
     * Likewise null when absent. A supplied limit of 0 fails validation, while 1 or more passes.
     */
    @QueryParam("limit")
    @Positive(message = "The 'limit' parameter must be a positive number")
    private Integer limit;
}
