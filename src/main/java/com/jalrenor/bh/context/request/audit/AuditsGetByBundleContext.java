/*
 * Bundle version context for fetching the audits of one bundle version, and it adds no fields of
 * its own.
 */
package com.jalrenor.bh.context.request.audit;

import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@NoArgsConstructor
public class AuditsGetByBundleContext extends BundleVersionBaseContext {
}
