/*
 * Carries a Release Bundle version deletion: the version identity inherited from
 * BundleVersionBaseContext plus query flags for asynchronous running and for a deletion requested
 * by Distribution.
 */
package com.jalrenor.bh.context.request.bundle;

import com.jalrenor.bh.context.converter.ToPromotionDeleteContext;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;

import jakarta.ws.rs.QueryParam;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class BundleVersionDeleteContext extends BundleVersionBaseContext implements ToPromotionDeleteContext {
    /**
     * Binds to false when the parameter is absent, and so does the Distribution flag below.
     */
    @QueryParam("async")
    private boolean async;

    /** Set when the deletion is requested by Distribution, which then needs no deletion report. */
    @QueryParam("remote_delete_by_distribution")
    private boolean remoteDeleteByDistribution;
}
