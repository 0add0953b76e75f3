/*
 * Extends a bundle version context with a required selector string only.
 */
package com.jalrenor.bh.context;

import lombok.NonNull;

public interface BundleSelectorContext extends BundleVersionContext {
    @NonNull
    String getSelector();
}
