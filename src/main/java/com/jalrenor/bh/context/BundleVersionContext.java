/*
 * Identifies one bundle version, and getNameAndVersion joins repository, name and version with
 * slashes, so repository "r", name "n" and version "1" give "r/n/1".
 */
package com.jalrenor.bh.context;

import lombok.NonNull;

public interface BundleVersionContext extends BundleNameContext {
    @NonNull
    String getReleaseBundleVersion();

    @NonNull
    default String getNameAndVersion() {
        return String.format("%s/%s/%s", getRepositoryKey(), getReleaseBundleName(), getReleaseBundleVersion());
    }
}
