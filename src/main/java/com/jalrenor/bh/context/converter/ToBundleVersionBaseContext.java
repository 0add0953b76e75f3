/*
 * Derives a version-level base context from a context that knows only a bundle name and a project,
 * by adding a caller-supplied version.
 */
package com.jalrenor.bh.context.converter;

import com.jalrenor.bh.context.BundleNameContext;
import com.jalrenor.bh.context.ProjectContext;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;

import lombok.NonNull;

public interface ToBundleVersionBaseContext extends BundleNameContext, ProjectContext {

    @NonNull
    default BundleVersionBaseContext toBundleVersionBaseContext(@NonNull String bundleVersion) {
        // Only the version comes from the argument. The name, repository key and project key are
        // copied unchanged from the implementer.
        return BundleVersionBaseContext.builder()
                .releaseBundleVersion(bundleVersion)
                .releaseBundleName(getReleaseBundleName())
                .repositoryKey(getRepositoryKey())
                .projectKey(getProjectKey())
                .build();
    }
}
