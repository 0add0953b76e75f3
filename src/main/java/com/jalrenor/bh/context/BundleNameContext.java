/*
 * Adds a required release bundle name on top of a repository key.
 */
package com.jalrenor.bh.context;

import lombok.NonNull;

public interface BundleNameContext extends RepositoryContext {
    @NonNull
    String getReleaseBundleName();
}
