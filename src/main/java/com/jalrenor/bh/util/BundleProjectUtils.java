package com.jalrenor.bh.util;

import com.jalrenor.bh.acl.error.BundleBadRequestException;
import com.jalrenor.bh.context.ProjectContext;
import com.jalrenor.bh.context.ProjectRepositoryContext;

import jakarta.annotation.Nullable;

import java.util.Objects;

import lombok.NonNull;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@UtilityClass
@Slf4j
public class BundleProjectUtils {

    /**
     * Null and empty keys count as the default project, the same as the literal "default".
     */
    public static boolean isDefaultProject(@Nullable String projectKey) {
        return StringUtils.isEmpty(projectKey) || "default".equals(projectKey);
    }

    @NonNull
    public static String getProjectKeyNormalized(@Nullable String projectKey) {
        if (isDefaultProject(projectKey)) {
            return "default";
        }
        // Null and empty keys already returned above, so this check never throws.
        return Objects.requireNonNull(projectKey);
    }

    @NonNull
    public static String extractProjectKey(@NonNull String repoKey) {
        // Global, distribution and the plain "application-versions" repo all belong to the default
        // project, whatever their prefix.
        if (isGlobalBundleRepo(repoKey) || isDistributionBundleRepo(repoKey) || "application-versions".equals(repoKey)) {
            return "default";
        }

        // The project key is the text before "-" plus the suffix, e.g. "proj-release-bundles-v2"
        // gives "proj". A key without that separator comes back whole. Only a key made entirely of
        // the separator, like "-release-bundles-v2", splits to zero pieces.
        String[] projectKey = repoKey.split("-" + BundleRepoUtils.getBundleRepoSuffix());
        if (projectKey.length == 0) {
            throw new BundleBadRequestException("Invalid repository key: " + repoKey);
        }

        return projectKey[0];
    }

    public static void resolveBundleRepoAndProject(@NonNull ProjectRepositoryContext ctx) {
        String repositoryKey = getBundleRepoKey(ctx);
        // The repository key must be resolved first, because the project key is then re-derived
        // from it and overwrites whatever the context held.
        ctx.setRepositoryKey(repositoryKey);
        ctx.setProjectKey(BundleProjectUtils.extractProjectKey(repositoryKey));
    }

    @NonNull
    private static String getBundleRepoKey(@NonNull ProjectRepositoryContext ctx) {
        String repoKey = "release-bundles-v2";
        String projectKey = ctx.getProjectKey();

        // The global workflow keeps the initial "release-bundles-v2".
        if (isGlobalWorkflow(ctx)) {
            log.trace("Resolved global RB repo");
        } else if (isProjectWorkflow(ctx)) {
            // The project workflow guarantees a non-default project key, so it is neither null nor
            // empty.
            repoKey = formatProjectBundleRepo(ctx.getProjectKey());
            log.trace("Resolved project RB repo: {} for project: {}", repoKey, projectKey);
        } else {
            // An empty repository key always matches the global or project workflow, so this
            // branch only sees a non-empty key and this check cannot throw.
            repoKey = Objects.requireNonNull(ctx.getRepositoryKey());
            log.trace("Resolved custom RB repo: {} for project: {}", repoKey, projectKey);
        }
        return repoKey;
    }

    public static boolean isAutoCreationSupported(@NonNull ProjectRepositoryContext ctx) {
        // Custom repository keys are not auto-created; only the global, project and distribution
        // repos are.
        return isGlobalWorkflow(ctx) || isProjectWorkflow(ctx) || isDistributionWorkflow(ctx);
    }

    private static boolean isDistributionWorkflow(@NonNull ProjectRepositoryContext ctx) {
        // The endsWith match accepts any prefix, e.g. "proj-release-bundles-v2-jfds", but only for
        // the default project.
        return isDistributionBundleRepo(ctx.getRepositoryKey()) && isDefaultProject(ctx.getProjectKey());
    }

    /**
     * Checks whether the request was made for the global project repo (i.e. Default Project) and not for a specific
     * project repo.
     */
    public static boolean isGlobalWorkflow(@NonNull ProjectRepositoryContext ctx) {
        return isGlobalBundleRepo(ctx.getRepositoryKey()) && isDefaultProject(ctx.getProjectKey());
    }

    /**
     * Checks whether the request was made for a specific project repo (vs. the global project repo of Default Project).
     * This checks the {@link ProjectRepositoryContext#repositoryKey} similar to how
     * {@link #isGlobalWorkflow(ProjectRepositoryContext)} does.
     */
    public static boolean isProjectWorkflow(@NonNull ProjectRepositoryContext ctx) {
        // The project key is tested first, so isProjectBundleRepo never builds a repo name from a
        // null or empty key here.
        return !isDefaultProject(ctx.getProjectKey()) && isProjectBundleRepo(ctx);
    }

    /**
     * Checks if the Release Bundles V2 repository key points to the global project repository (i.e. Default Project).
     */
    public static boolean isGlobalBundleRepo(@Nullable String repoKey) {
        // A missing or empty repository key means the global repo.
        return StringUtils.isEmpty(repoKey) || "release-bundles-v2".equals(repoKey);
    }

    /**
     * Checks if the Release Bundles V2 repository key points to the global distribution repository.
     */
    public static boolean isDistributionBundleRepo(@Nullable String repoKey) {
        return !StringUtils.isEmpty(repoKey) && repoKey.endsWith("release-bundles-v2-jfds");
    }

    /**
     * Checks whether provided repository name/project key points to a project-based bundle repository.
     */
    public static boolean isProjectBundleRepo(@NonNull ProjectRepositoryContext ctx) {
        String projectRepo = formatProjectBundleRepo(ctx.getProjectKey());
        // An empty repository key counts as a match, so the repo name is derived from the project
        // key.
        return StringUtils.isEmpty(ctx.getRepositoryKey()) || projectRepo.equals(ctx.getRepositoryKey());
    }

    /**
     * Resolves the default RB repo for a given context.
     */
    @NonNull
    public static String resolveBundleRepoKey(@NonNull ProjectContext ctx) {
        return resolveBundleRepoKey(ctx.getProjectKey());
    }

    /**
     * Resolves the default RB repo for a given project key.
     */
    @NonNull
    public static String resolveBundleRepoKey(@NonNull String projectKey) {
        // An empty key maps to the global repo like "default"; any other key gets the
        // request-dependent suffix.
        return isDefaultProject(projectKey)
                ? "release-bundles-v2"
                : formatProjectBundleRepo(projectKey);
    }

    /**
     * Resolves the default Application Version repo for a given project key.
     */
    @NonNull
    public static String resolveAppVersionRepoKey(@Nullable String projectKey) {
        // This suffix is fixed, unlike formatProjectBundleRepo, so "proj" always gives
        // "proj-application-versions".
        return isDefaultProject(projectKey)
                ? "application-versions"
                : projectKey + "-application-versions";
    }

    @NonNull
    private static String formatProjectBundleRepo(@NonNull String projectKey) {
        // The suffix depends on the current request, so "proj" gives "proj-release-bundles-v2" or
        // "proj-application-versions".
        return projectKey + "-" + BundleRepoUtils.getBundleRepoSuffix();
    }
}
