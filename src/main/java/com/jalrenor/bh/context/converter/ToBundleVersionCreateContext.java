/*
 * Assembles a BundleVersionCreateContext for creating a bundle version. The caller gives the name,
 * the version, an optional tag and a draft flag. The implementer supplies the repository and
 * project keys, signing key, conflict resolution, user agent and timestamp, and the async,
 * fail-fast and dry-run flags.
 */
package com.jalrenor.bh.context.converter;

import com.jalrenor.bh.context.ProjectContext;
import com.jalrenor.bh.context.RepositoryContext;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;

import jakarta.annotation.Nullable;

import lombok.NonNull;

public interface ToBundleVersionCreateContext extends RepositoryContext, ProjectContext {
    boolean isAsync();
    boolean isFailFast();
    boolean isDryRun();
    String getUserAgent();
    String getSigningKeyName();
    String getConflictResolution();
    @NonNull
    Long getCreatedMillis();

    @NonNull
    default BundleVersionCreateContext toBundleVersionCreateContext(
            @NonNull String releaseBundleName,
            @NonNull String releaseBundleVersion,
            @Nullable String releaseBundleTag,
            boolean draft) {
        // Name and version come from the arguments and not from any getter here, so one
        // implementer can build contexts for several bundles. The tag may be null and is passed on
        // unchanged.
        return BundleVersionCreateContext.builder()
                .releaseBundleVersion(releaseBundleVersion)
                .releaseBundleName(releaseBundleName)
                .draft(draft)
                .tag(releaseBundleTag)
                .conflictResolution(getConflictResolution())
                .signingKeyName(getSigningKeyName())
                .createdMillis(getCreatedMillis())
                .repositoryKey(getRepositoryKey())
                .projectKey(getProjectKey())
                .userAgent(getUserAgent())
                .failFast(isFailFast())
                .async(isAsync())
                .dryRun(isDryRun())
                .build();
    }
}
