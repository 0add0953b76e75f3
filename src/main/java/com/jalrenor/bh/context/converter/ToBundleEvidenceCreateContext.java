/*
 * Builds a BundleEvidenceCreateContext from this bundle version's identity, its project key and
 * its signing key name, with the selector passed in by the caller.
 */
package com.jalrenor.bh.context.converter;

import com.jalrenor.bh.context.BundleVersionContext;
import com.jalrenor.bh.context.ProjectContext;
import com.jalrenor.bh.context.SigningKeyContext;
import com.jalrenor.bh.context.request.evidence.BundleEvidenceCreateContext;

import lombok.NonNull;

public interface ToBundleEvidenceCreateContext extends BundleVersionContext, ProjectContext, SigningKeyContext {
    @NonNull
    default BundleEvidenceCreateContext toBundleEvidenceCreateContext(@NonNull String selector) {
        // Sets the same fields as the evidence base conversion, plus the signing key name read
        // from getSigningKeyName.
        return BundleEvidenceCreateContext.builder()
                .selector(selector)
                .signingKeyName(getSigningKeyName())
                .releaseBundleVersion(getReleaseBundleVersion())
                .releaseBundleName(getReleaseBundleName())
                .repositoryKey(getRepositoryKey())
                .projectKey(getProjectKey())
                .build();
    }
}
