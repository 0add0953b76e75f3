/*
 * Copies this bundle version's repository, name, version and project key, plus a selector from the
 * caller, into a new BundleSelectorBaseContext.
 */
package com.jalrenor.bh.context.converter;

import com.jalrenor.bh.context.BundleVersionContext;
import com.jalrenor.bh.context.ProjectContext;
import com.jalrenor.bh.context.request.evidence.BundleSelectorBaseContext;

import lombok.NonNull;

public interface ToBundleEvidenceBaseContext extends BundleVersionContext, ProjectContext {
    @NonNull
    default BundleSelectorBaseContext toBundleEvidenceBaseContext(@NonNull String selector) {
        // Only the selector comes from the argument, and the other four values are read from this
        // object at call time.
        return BundleSelectorBaseContext.builder()
                .selector(selector)
                .releaseBundleVersion(getReleaseBundleVersion())
                .releaseBundleName(getReleaseBundleName())
                .repositoryKey(getRepositoryKey())
                .projectKey(getProjectKey())
                .build();
    }
}
