/*
 * Context contract that adds a required extension name to a bundle version.
 */
package com.jalrenor.bh.context;

import lombok.NonNull;

public interface BundleExtensionContext extends BundleVersionContext {

    @NonNull
    String getExtension();
}
