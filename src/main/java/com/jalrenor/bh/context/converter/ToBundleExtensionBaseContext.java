/*
 * Lets any context that knows a bundle version and a project derive an extension-scoped base
 * context from it. The caller supplies only the extension name.
 */
package com.jalrenor.bh.context.converter;

import com.jalrenor.bh.context.BundleVersionContext;
import com.jalrenor.bh.context.ProjectContext;
import com.jalrenor.bh.context.request.extension.BundleExtensionBaseContext;

import lombok.NonNull;

public interface ToBundleExtensionBaseContext extends BundleVersionContext, ProjectContext {

    @NonNull
    default BundleExtensionBaseContext toBundleExtensionBaseContext(@NonNull String extensionName) {
        // Version, bundle name, repository key and project key are copied from the implementing
        // context, so the result addresses the same bundle version.
        return BundleExtensionBaseContext.builder()
                .extension(extensionName)
                .releaseBundleVersion(getReleaseBundleVersion())
                .releaseBundleName(getReleaseBundleName())
                .repositoryKey(getRepositoryKey())
                .projectKey(getProjectKey())
                .build();
    }
}
