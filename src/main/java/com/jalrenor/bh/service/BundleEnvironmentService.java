package com.jalrenor.bh.service;

import com.google.common.annotations.VisibleForTesting;
import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.consumer.model.BundleRepoConfig;
import com.jalrenor.bh.acl.error.BundleWrappedException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.context.request.bundle.base.ProjectRepositoryBaseContext;
import com.jalrenor.bh.http.BundleAccessHttpClient;
import com.jalrenor.bh.http.model.response.lifecycle.LifecycleCategory;
import com.jalrenor.bh.http.model.response.lifecycle.LifecycleStage;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.util.BundleRepoUtils;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.access.client.project.GrpcProjectClient;
import org.jfrog.access.client.project.ProjectResourceEntity;
import org.jfrog.access.common.ResourceType;

import static com.jalrenor.bh.util.ApplicationContextUtils.isAppTrustRequest;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

/**
 * Service class responsible for fetching environment-related information from the Access service.
 */

@Slf4j
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@AllArgsConstructor
public class BundleEnvironmentService {
    private static final String PROMOTE_KEY = "promote";
    private static final String PROD_STAGE_NAME = "PROD";

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final BundleAccessService accessService;
    private final BundleSysConfigService sysConfigService;
    private final BundleAccessHttpClient accessHttpClient;

    /**
     * Retrieves environment keys assigned to a specific repository.
     *
     * @param repoKey The repository key to get environments for.
     * @return Set of environment keys assigned to the repository.
     */
    @NonNull
    public Set<String> getEnvironmentsByRepo(@NonNull String repoKey) {
        String projectKey = accessService.getProjectKeyByRepoKey(repoKey);
        return getEnvironmentsByRepo(repoKey, projectKey);
    }

    /**
     * Retrieves environment keys assigned to a specific repository.
     *
     * @param repoKey The repository key to get environments for.
     * @param projectKey The project key the repository belongs to.
     * @return Set of environment keys assigned to the repository.
     */
    @NonNull
    public Set<String> getEnvironmentsByRepo(@NonNull String repoKey, @NonNull String projectKey) {
        GrpcProjectClient client = accessService.getGrpcProjectClient();
        Map<String, ProjectResourceEntity> resources = client.getProjectResourceEntitiesMap(projectKey, ResourceType.REPO, false);
        ProjectResourceEntity projectResource = resources.get(repoKey);
        // A repository not registered as a resource of the project yields an empty set, not an
        // error.
        return nonNull(projectResource) ? projectResource.getEnvironments() : Set.of();
    }

    /**
     * Retrieves all repositories available for the specified environment, grouped by their package type.
     *
     * @param environment             The name of the environment to retrieve repositories from.
     * @param bundleRepoKey           The release bundle repository key.
     * @param includedRepositoryKeys  The repositories to include in the search.
     * @param excludedRepositoryKeys  The repositories to exclude from the search.
     * @return Map where keys are package types and values are lists of repository names for that package type.
     * @throws BundleWrappedException if the environment is not a stage of the project lifecycle.
     */
    @NonNull
    public Map<String, List<String>> getEnvironmentRepositories(
        @NonNull String environment,
        @NonNull String bundleRepoKey,
        @Nullable Set<String> includedRepositoryKeys,
        @Nullable Set<String> excludedRepositoryKeys
    ) {
        // Runs before any repository lookup, so an unknown stage fails as a bad request without
        // querying environment resources. It checks against stages of all categories, so a stage
        // in any category passes.
        validateStageInLifecycle(environment, bundleRepoKey);
        Map<String, List<String>> externalRepositories = new HashMap<>();
        List<String> envRepoKeys = resolveEnvironmentRepositories(environment, bundleRepoKey, includedRepositoryKeys, excludedRepositoryKeys);
        envRepoKeys.forEach(repositoryName -> {
            BundleRepoConfig repositoryConfig = bridgeToArtifactory.getRepositoryConfig(repositoryName);
            // Repositories of an unsupported repo or package type are skipped with only an info
            // log, so the result can be empty even when the stage has repositories.
            if (!BundleRepoUtils.isSupportedRepoType(repositoryConfig) || !BundleRepoUtils.isSupportedPackageType(repositoryConfig)) {
                log.info("RepoConfig '{}' is not supported for promotion", repositoryConfig);
                return;
            }

            String repositoryType = repositoryConfig.getPackageType();
            // HashMap gives no order across package types; within a type, keys keep the order of
            // envRepoKeys.
            externalRepositories
                    .computeIfAbsent(repositoryType, type -> new LinkedList<>())
                    .add(repositoryName);
        });

        return externalRepositories;
    }

    private void validateStageInLifecycle(@NonNull String environment, @NonNull String bundleRepoKey) {
        // The project key comes from the bundle repository key, so this check uses the same
        // project as resolveEnvironmentRepositories.
        String projectKey = BundleProjectUtils.extractProjectKey(bundleRepoKey);
        ProjectRepositoryBaseContext ctx = new ProjectRepositoryBaseContext(projectKey, bundleRepoKey);
        List<String> lifecycleStageNames = getStageNames(ctx, Set.of());
        if (!lifecycleStageNames.contains(environment)) {
            throw BundleExceptionFactory.buildBadRequestException(
                    "Stage: %s is not a part of project: %s lifecycle", environment, projectKey);
        }
    }

    /**
     * Resolves the accessible repository keys for a specific release stage environment based on the repository context.
     * This method determines whether the repository belongs to the default project or a specific named project,
     * and retrieves the corresponding global or project-scoped environment repositories.
     *
     * @param environment             The name of the environment to retrieve repositories from.
     * @param bundleRepoKey           The release bundle repository key.
     * @param includeRepositoryKeys   The repositories to include in the search.
     * @param excludeRepositoryKeys   The repositories to exclude in the search.
     * @return A non-null list of repository keys accessible in the given stage.
     */
    @NonNull
    private List<String> resolveEnvironmentRepositories(
        @NonNull String environment,
        @NonNull String bundleRepoKey,
        @Nullable Set<String> includeRepositoryKeys,
        @Nullable Set<String> excludeRepositoryKeys
    ) {
        String projectKey = BundleProjectUtils.extractProjectKey(bundleRepoKey);
        // The default project reads global environment repositories; any other project reads only
        // its own project-scoped ones.
        List<String> envRepoKeys = BundleProjectUtils.isDefaultProject(projectKey)
                ? resolveGlobalEnvironmentRepositories(environment)
                : resolveProjectEnvironmentRepositories(environment, projectKey);
        return filterRepositories(envRepoKeys, includeRepositoryKeys, excludeRepositoryKeys);
    }

    /**
     * Filters a list of repository keys based on explicitly included and excluded sets.
     * <p>
     * - If include set is empty, all repositories are initially included.
     * - Repositories in the exclude set are always filtered out.
     * </p>
     *
     * @param repos List of repository keys to filter.
     * @param includes Set of keys to explicitly include.
     * @param excludes Set of keys to explicitly exclude.
     * @return A filtered, immutable-safe list of repository keys.
     */
    @NonNull
    private List<String> filterRepositories(
            @NonNull List<String> repos,
            @Nullable Set<String> includes,
            @Nullable Set<String> excludes
    ) {
        Set<String> includeSet = Optional.ofNullable(includes).orElse(Set.of());
        Set<String> excludeSet = Optional.ofNullable(excludes).orElse(Set.of());
        // Exclusion wins over inclusion, and a null or empty include set puts no restriction on
        // the list. Example: repos [a, b, c], includes {a, b}, excludes {b} gives [a]. toList()
        // returns an unmodifiable list.
        return repos.stream()
                .filter(repo -> includeSet.isEmpty() || includeSet.contains(repo))
                .filter(repo -> !excludeSet.contains(repo))
                .toList();
    }

    @NonNull
    @VisibleForTesting
    List<String> resolveGlobalEnvironmentRepositories(@NonNull String stage) {
        GrpcProjectClient client = accessService.getGrpcProjectClient();
        boolean ignoreCache = shouldIgnoreEnvResourcesCache();
        log.info("Getting global repoKeys for stage '{}', ignoreCache = '{}'", stage, ignoreCache);
        List<String> repoKeys = client.getGlobalResourcesForEnvironment(ResourceType.REPO, stage, ignoreCache);
        log.info("Global repo keys '{}' for stage '{}'", repoKeys, stage);
        // A null reply from the client becomes an empty list so callers can stream it.
        return Optional.ofNullable(repoKeys).orElseGet(List::of);
    }

    @NonNull
    @VisibleForTesting
    List<String> resolveProjectEnvironmentRepositories(@NonNull String stage, @NonNull String projectKey) {
        GrpcProjectClient client = accessService.getGrpcProjectClient();
        boolean ignoreCache = shouldIgnoreEnvResourcesCache();
        log.info("Getting project '{}' repoKeys for stage '{}', ignoreCache = '{}'", projectKey, stage, ignoreCache);
        List<String> repoKeys = client.getResourcesForEnvironment(projectKey, ResourceType.REPO, stage, ignoreCache);
        log.info("Project repo keys '{}' for stage '{}'", repoKeys, stage);
        return Optional.ofNullable(repoKeys).orElseGet(List::of);
    }

    /**
     * Retrieves all configured lifecycle stages available for the project associated with
     * the given context.
     * <p>
     * If the lifecycle is not found, the project and global environments are returned as stages.
     *
     * @param ctx The context describing the project for which the lifecycle is fetched;
     *            the project scope is derived primarily from the project key.
     *
     * @return A non-null list containing every lifecycle stage configured for the project.
     */
    @NonNull
    public List<LifecycleStage> getAllStages(@NonNull ProjectRepositoryBaseContext ctx) {
        return getStages(ctx, Set.of());
    }

    /**
     * Retrieves the list of allowed promotion stages for this repository.
     * @param ctx The context describing the project for which the lifecycle is fetched;
     * @return The list of names of promotion stages.
     */
    @NonNull
    public List<String> getPromotionStageNames(@NonNull ProjectRepositoryBaseContext ctx) {
        // AppTrust requests keep only stages of the promote category; other requests get stages
        // from every category.
        return isAppTrustRequest()
                ? getStageNames(ctx, Set.of(PROMOTE_KEY))
                : getAllStages(ctx).stream().map(LifecycleStage::name).toList();
    }

    @NonNull
    private List<String> getStageNames(@NonNull ProjectRepositoryBaseContext ctx, @NonNull Set<String> categories) {
        return getStages(ctx, categories).stream().map(LifecycleStage::name).toList();
    }

    @NonNull
    private List<LifecycleStage> getStages(@NonNull ProjectRepositoryBaseContext ctx, @NonNull Set<String> categories) {
        String projectKey = ctx.getProjectKey();
        log.trace("Getting stages for project: {}, categories: {}", projectKey, categories);
        try {
            // Only a 404 from the lifecycle call switches to the environment fallback; other
            // BundleWrappedException statuses are rethrown. A lifecycle with null categories
            // returns an empty list with no fallback. Categories whose stages are null are
            // skipped, and stages keep category order, then stage order within each category.
            List<LifecycleCategory> lifecycleCategories = accessHttpClient.getLifecycle(projectKey).categories();
            if (isNull(lifecycleCategories)) {
                return List.of();
            }
            return lifecycleCategories.stream()
                    .filter(category -> nonNull(category.stages()))
                    .filter(lifecycleCategory -> categories.isEmpty() || categories.contains(lifecycleCategory.category()))
                    .flatMap(category -> category.stages().stream())
                    .toList();
        } catch (BundleWrappedException e) {
            if (e.getStatusCode() == 404) {
                log.warn("Failed to retrieve lifecycle stages for project: {}. Access service returned 404. " +
                        "Falling back to environments.", projectKey, e);

                // The fallback ignores the requested categories, so an AppTrust request for the
                // promote category gets every project and global environment as a stage.
                return getEnvironmentsAsStages(ctx, categories);
            }
            throw e;
        }
    }

    @NonNull
    private List<LifecycleStage> getEnvironmentsAsStages(@NonNull ProjectRepositoryBaseContext ctx, @NonNull Set<String> categories) {
        String projectKey = ctx.getProjectKey();
        String bundleRepoKey = ctx.getRepositoryKey();
        log.trace("Getting environments as stages for repo: {}, categories: {}", bundleRepoKey, categories);
        List<LifecycleStage> stages = new LinkedList<>();
        // Project environments come first, then global ones; the default project gets global
        // environments only.
        if (!BundleProjectUtils.isDefaultProject(projectKey)) {
            addProjectEnvironmentsAsStages(projectKey, stages);
        }
        addGlobalEnvironmentsAsStages(stages);
        // Categories are not applied to environment-based stages
        return stages;
    }

    private void addGlobalEnvironmentsAsStages(@NonNull List<LifecycleStage> stages) {
        accessService.getGrpcProjectClient().getGlobalEnvironments()
                .stream().map(name -> new LifecycleStage(name, "global"))
                .forEach(stages::add);
    }

    private void addProjectEnvironmentsAsStages(@NonNull String projectKey, @NonNull List<LifecycleStage> stages) {
        accessService.getGrpcProjectClient().getEnvironments(projectKey)
                .stream().map(name -> new LifecycleStage(name, "project"))
                .forEach(stages::add);
    }

    /**
     * Retrieves a list of all environments.
     *
     * This method gathers environment names from all available projects (excluding the "default"
     * project) and also retrieves global environments.
     * The resulting list includes all environments from each project followed by the global
     * environments, if any exist.
     *
     * @return A non-null list of all environment names.
     */
    @NonNull
    public List<String> getAllEnvironments() {
        GrpcProjectClient client = accessService.getGrpcProjectClient();
        List<String> environments = new ArrayList<>();
        // The "default" project is skipped here. Global environments are appended once after all
        // project environments. Names are not de-duplicated, so a name used in two projects
        // appears twice.
        List<String> projects = accessService.getAllProjectsKeys()
                .stream().filter(projectKey -> !"default".equals(projectKey))
                .toList();
        for (String project : projects) {
            environments.addAll(client.getEnvironments(project));
        }
        // A null global list is treated as empty; per-project results are added without such a
        // guard.
        List<String> globalEnvironments = Optional.ofNullable(client.getGlobalEnvironments()).orElseGet(List::of);
        environments.addAll(globalEnvironments);
        return environments;
    }

    /**
     * Creates an environment in the Access service: a project environment, or a global one for the default project.
     *
     * @param projectKey  The project key the environment belongs to.
     * @param environment The name of the environment to create.
     */
    public void createEnvironment(@NonNull String projectKey, @NonNull String environment) {
        log.info("Creating environment '{}' for project '{}'", environment, projectKey);
        accessService.getGrpcProjectClient().createEnvironment(projectKey, environment);
    }

    /**
     * Assigns environments to a repository of a project, replacing the environments it had.
     *
     * @param projectKey   The project key the repository belongs to.
     * @param repoKey      The repository key to assign the environments to.
     * @param environments The environment keys the repository is assigned to.
     */
    public void assignEnvironmentsToRepo(@NonNull String projectKey, @NonNull String repoKey, @NonNull Set<String> environments) {
        // The builder sets only the name and environments; the set passed replaces the
        // repository's current assignment, as the method contract states.
        ProjectResourceEntity resource = ProjectResourceEntity.builder().resourceName(repoKey).environments(environments).build();
        accessService.assignRepositoryToProject(resource, projectKey);
    }

    @NonNull
    public String getReleaseStageName(@NonNull String projectKey) {
        // Non-AppTrust requests always get PROD without a remote call.
        if (!isAppTrustRequest()) {
            return PROD_STAGE_NAME;
        }
        try {
            // An absent client, a null stage name (map yields an empty Optional) or an empty stage
            // name all fall back to PROD. Any exception also yields PROD, and only its message is
            // logged.
            return bridgeToArtifactory
                    .getApptrustClient()
                    .map(apptrustClient -> apptrustClient.stageClient().getReleaseStage(projectKey).getStageName())
                    .filter(stageName -> !stageName.isEmpty())
                    .orElseGet(() -> {
                        log.warn("Release stage name is empty for application {}. Will return default stage name", projectKey);
                        return PROD_STAGE_NAME;
            });
        } catch (Exception e) {
            log.error("An error occurred while getting the release stage name for project {}: {}",
                      projectKey, e.getMessage()
            );
            return PROD_STAGE_NAME;
        }
    }

    private boolean shouldIgnoreEnvResourcesCache() {
        // Read on every lookup, not held in a field, so each call sees the current setting.
        boolean shouldIgnore = sysConfigService.shouldIgnoreEnvResourcesCache();
        log.debug("Should ignore stage resources cache: {}", shouldIgnore);
        return shouldIgnore;
    }
}
