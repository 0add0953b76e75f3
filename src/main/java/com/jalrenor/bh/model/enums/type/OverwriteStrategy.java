/*
 * Sealed contract for settling a path conflict on an artifact; only the promotion and rollback
 * strategy enums may implement it.
 */
package com.jalrenor.bh.model.enums.type;

import com.jalrenor.bh.model.bundle.BundleArtifact;

import lombok.NonNull;

public sealed interface OverwriteStrategy permits PromotionOverwriteStrategy, RollbackOverwriteStrategy {

    boolean resolveConflictByOverwrite(@NonNull final BundleArtifact artifact, @NonNull final String repoPath);
}
