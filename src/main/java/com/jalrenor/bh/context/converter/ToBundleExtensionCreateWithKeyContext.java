/*
 * Builds an extension-create context like `ToBundleExtensionCreateContext` does, but the caller
 * passes the key name explicitly, so implementers need no `SigningKeyContext`.
 */
package com.jalrenor.bh.context.converter;

import com.jalrenor.bh.context.BundleVersionContext;
import com.jalrenor.bh.context.ProjectContext;
import com.jalrenor.bh.context.request.extension.BundleExtensionCreateContext;

import lombok.NonNull;

public interface ToBundleExtensionCreateWithKeyContext extends BundleVersionContext, ProjectContext {

    @NonNull
    default BundleExtensionCreateContext toBundleExtensionCreateContext(@NonNull String extensionName, @NonNull String cryptoKeyName) {
        // The `cryptoKeyName` argument fills `signingKeyName` and `persistent` is fixed at true. A
        // type implementing both converters gets two overloads of this method.
        return BundleExtensionCreateContext.builder()
                .extension(extensionName)
                .signingKeyName(cryptoKeyName)
                .releaseBundleVersion(getReleaseBundleVersion())
                .releaseBundleName(getReleaseBundleName())
                .repositoryKey(getRepositoryKey())
                .projectKey(getProjectKey())
                .persistent(true)
                .build();
    }
}
