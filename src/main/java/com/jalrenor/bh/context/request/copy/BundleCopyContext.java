/*
 * Carries a copy of one Release Bundle version: the inherited identity plus an async query flag
 * that binds to false when absent.
 */
package com.jalrenor.bh.context.request.copy;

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
public class BundleCopyContext extends BundleVersionBaseContext {
    @QueryParam("async")
    private boolean async;
}
