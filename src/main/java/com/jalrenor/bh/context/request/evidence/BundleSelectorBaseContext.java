/*
 * Adds an optional selector path segment to the version identity. BundleEvidenceCreateContext
 * extends this class and strips the leading slash from the raw value.
 */
package com.jalrenor.bh.context.request.evidence;

import com.jalrenor.bh.context.BundleSelectorContext;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;

import jakarta.ws.rs.PathParam;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class BundleSelectorBaseContext extends BundleVersionBaseContext implements BundleSelectorContext {
    /**
     * Raw segment, which may be null or start with a slash.
     */
    @PathParam("selector")
    private String selector;
}
