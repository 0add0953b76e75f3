/*
 * Builds a BundleVersionGetContext that looks up one version of this object's bundle, taking the
 * version as an argument.
 */
package com.jalrenor.bh.context.converter;

import com.jalrenor.bh.context.BundleNameContext;
import com.jalrenor.bh.context.ProjectContext;
import com.jalrenor.bh.context.request.bundle.BundleVersionGetContext;

import lombok.NonNull;

public interface ToBundleVersionGetContext extends BundleNameContext, ProjectContext {
    @NonNull
    default BundleVersionGetContext toBundleVersionGetContext(@NonNull String bundleVersion) {
        // Repository, name and project key come from this object, so only the version varies
        // between calls.
        return BundleVersionGetContext.builder()
            .releaseBundleVersion(bundleVersion)
            .releaseBundleName(getReleaseBundleName())
            .repositoryKey(getRepositoryKey())
            .projectKey(getProjectKey())
            .build();
    }
}
