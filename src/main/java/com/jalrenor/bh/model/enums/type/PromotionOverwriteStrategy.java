/*
 * Decides whether a promotion may overwrite an artifact already at the target path. Raw input is
 * first turned into a constant with resolveOrDefault, then resolveConflictByOverwrite is called on
 * that constant when a conflict arises. That method returns true to allow the overwrite and
 * otherwise throws a conflict exception, so it never returns false.
 */
package com.jalrenor.bh.model.enums.type;

import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.model.bundle.BundleArtifact;
import com.jalrenor.bh.util.BundlePathUtils;

import jakarta.annotation.Nullable;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public enum PromotionOverwriteStrategy implements OverwriteStrategy {
    /**
     * Overwrite only artifacts whose path is recognized as a latest Docker tag.
     */
    LATEST,
    /**
     * Overwrite all the existing artifacts within the provided repository path without conditions.
     */
    ALL,
    /**
     * Completely disable overwrite functionality.
     * <p><b>WARNING:</b> It is the default strategy!</p>
     */
    DISABLED;

    @NonNull
    public static PromotionOverwriteStrategy resolveOrDefault(@Nullable final String name) {
        // Blank or null input gives DISABLED; other input is upper-cased before lookup, so "all"
        // gives ALL, and an unknown name such as "some" becomes a bad-request exception.
        try {
            return StringUtils.isBlank(name) ?
                    DISABLED :
                    valueOf(PromotionOverwriteStrategy.class, name.toUpperCase());
        } catch (final IllegalArgumentException e) {
            throw BundleExceptionFactory.buildBadRequestException(e,
                    "Invalid promotion overwrite strategy type was provided: %s", name);
        }
    }

    public boolean canOverwrite(@NonNull final String repoPath) {
        return switch (this) {
            case LATEST -> BundlePathUtils.isLatestDockerTag(repoPath);
            case ALL -> true;
            case DISABLED -> false;
        };
    }

    @Override
    public boolean resolveConflictByOverwrite(
            @NonNull final BundleArtifact artifact,
            @NonNull final String targetRepoPath
    ) {
        if (canOverwrite(targetRepoPath)) {
            log.info("Overwriting existing artifact: {}.", artifact);
            return true;
        }
        // Reaching here means DISABLED, or LATEST on a path that is not a latest Docker tag; the
        // message carries the path and the strategy name.
        throw BundleExceptionFactory.buildConflictException(
                "Target artifact already exists, path: %s, can't be overwritten due to overwrite strategy: %s",
                targetRepoPath,
                name());
    }
}
