/*
 * Maps an object that exposes bundle repo, name and version getters onto a
 * BundleVersionBaseContext, and sets no project key.
 */
package com.jalrenor.bh.context.converter;

import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;

import lombok.NonNull;

public interface ToBundleVersionRecordContext {
    String getBundleRepo();
    String getBundleName();
    String getBundleVersion();

    @NonNull
    default BundleVersionBaseContext toBundleVersionContext() {
        return BundleVersionBaseContext.builder()
                .repositoryKey(getBundleRepo())
                .releaseBundleName(getBundleName())
                .releaseBundleVersion(getBundleVersion())
                .build();
    }
}
