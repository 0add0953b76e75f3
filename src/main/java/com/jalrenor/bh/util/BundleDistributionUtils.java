package com.jalrenor.bh.util;

import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.context.request.bundle.base.ProjectRepositoryBaseContext;
import com.jalrenor.bh.context.request.promotion.PromotionCreateContext;

import jakarta.annotation.Nullable;

import java.util.Optional;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility for Release Bundle distribution-related helpers.
 */
@UtilityClass
public class BundleDistributionUtils {

    /**
     * Adjusts a {@link ProjectRepositoryBaseContext} so distributions end up in a storing repository.
     * The repository name is derived from the source project when it differs from `default`, otherwise the
     * default distribution repository is used. Additionally the context's project key is reset to `default`.
     */
    public static void setDistributionRepoKeyAndProject(
            @Nullable String sourceProjectKey, @NonNull ProjectRepositoryBaseContext ctx) {
        // The repo key is derived from the source project, but the project key is always reset to
        // default afterwards.
        setDistributionRepoKey(sourceProjectKey, ctx);
        ctx.setProjectKey(BundleConstants.DEFAULT_PROJECT_KEY);
    }

    /**
     * Sets the Distribution `jfds` repo on the context.
     */
    public static void setDistributionRepoKey(
            @Nullable String sourceProjectKey, @NonNull ProjectRepositoryBaseContext ctx) {
        // Null, empty or "default" in any case gives "release-bundles-v2-jfds". "abc" gives
        // "abc-release-bundles-v2-jfds", the same name as PROJECT_RB_DISTRIBUTION_STORING_REPO
        // formatted with "abc".
        String repoKey = Optional.ofNullable(sourceProjectKey)
                .filter(projectKey -> !StringUtils.isEmpty(projectKey)
                        && !BundleConstants.DEFAULT_PROJECT_KEY.equalsIgnoreCase(projectKey))
                .map(projectKey -> String.format("%s-release-bundles-v2-jfds", projectKey))
                .orElse(BundleDistributionConstants.DEFAULT_RBV2_DISTRIBUTION_REPO);

        // Any repository key already on the context is overwritten.
        ctx.setRepositoryKey(repoKey);
    }

    /**
     * Builds a non-mutable promotion create context with the "copy" operation type for the given bundle version.
     */
    @NonNull
    public static PromotionCreateContext getPromotionCreateContext(
            @NonNull BundleVersionCreateContext ctx,
            @NonNull String releaseBundleName,
            @NonNull String releaseBundleVersion,
            boolean async) {

        // toBuilder keeps the rest of the derived context. These three fields are always
        // overridden, whatever ctx carried.
        return BundleVersionCreateContext.toPromotionCreateContext(ctx, releaseBundleName, releaseBundleVersion)
                .toBuilder()
                .async(async)
                .mutable(false)
                .operationType("copy")
                .build();
    }
}
