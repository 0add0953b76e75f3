package com.jalrenor.bh.model.enums.type;

import com.jalrenor.bh.acl.error.BundleBadRequestException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.model.bundle.BundleArtifact;
import com.jalrenor.bh.util.BundlePathUtils;

import jakarta.annotation.Nullable;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Unlike the promotion strategy, a refused overwrite here is skipped and the operation continues.
 */
@Slf4j
public enum RollbackOverwriteStrategy implements OverwriteStrategy {
    /**
     * Overwrite only artifacts whose path is recognized as a latest Docker tag.
     */
    LATEST,
    /**
     * Overwrite all the existing artifacts within the provided repository path without conditions.
     */
    ALL,
    /**
     * Leave the existing artifacts untouched and keep executing the replication operation.
     * <p><b>WARNING:</b> It is the default strategy!</p>
     */
    SKIP;

    @NonNull
    public static RollbackOverwriteStrategy resolveOrDefault(@Nullable final String name)
            throws BundleBadRequestException
    {
        // The blank check runs before toUpperCase, so null is never upper-cased. A null or blank
        // name gives SKIP, and "latest" resolves to LATEST.
        try {
            return StringUtils.isBlank(name) ?
                    SKIP :
                    valueOf(RollbackOverwriteStrategy.class, name.toUpperCase());
        } catch (final IllegalArgumentException e) {
            throw BundleExceptionFactory.buildBadRequestException(e,
                    "Invalid rollback overwrite strategy type was provided: %s", name);
        }
    }

    public boolean canOverwrite(@NonNull final String repoPath) {
        // The switch has no default, so a new constant needs a case here to compile.
        return switch (this) {
            case LATEST -> BundlePathUtils.isLatestDockerTag(repoPath);
            case ALL -> true;
            case SKIP -> false;
        };
    }

    /**
     * Never throws for a refused overwrite. It logs the skip and returns false, so the caller
     * leaves the artifact in place.
     */
    @Override
    public boolean resolveConflictByOverwrite(
            @NonNull final BundleArtifact artifact,
            @NonNull final String targetRepoPath
    ) {
        if (canOverwrite(targetRepoPath)) {
            return true;
        }
        log.info("Skipping overwrite for existing artifact, path: {}, due to overwrite strategy: {}",
                targetRepoPath,
                name());
        return false;
    }
}
