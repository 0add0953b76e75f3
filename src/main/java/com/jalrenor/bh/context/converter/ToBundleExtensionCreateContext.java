/*
 * Lets a context that carries a bundle version, a project and a signing key build a request
 * context for creating an extension.
 */
package com.jalrenor.bh.context.converter;

import com.jalrenor.bh.context.BundleVersionContext;
import com.jalrenor.bh.context.ProjectContext;
import com.jalrenor.bh.context.SigningKeyContext;
import com.jalrenor.bh.context.request.extension.BundleExtensionCreateContext;

import lombok.NonNull;

public interface ToBundleExtensionCreateContext extends BundleVersionContext, ProjectContext, SigningKeyContext {

    @NonNull
    default BundleExtensionCreateContext toBundleExtensionCreateContext(@NonNull String extensionName) {
        // The signing key name comes from the implementer's own `getSigningKeyName()`.
        // `persistent` is always forced to true, regardless of any value held elsewhere.
        return BundleExtensionCreateContext.builder()
                .extension(extensionName)
                .signingKeyName(getSigningKeyName())
                .releaseBundleVersion(getReleaseBundleVersion())
                .releaseBundleName(getReleaseBundleName())
                .repositoryKey(getRepositoryKey())
                .projectKey(getProjectKey())
                .persistent(true).build();
    }
}
