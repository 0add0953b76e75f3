package com.jalrenor.bh.service;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.context.ProjectContext;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.util.BundleRepoUtils;

import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.access.client.AccessClient;
import org.jfrog.access.client.platformconfig.GrpcPlatformConfigClient;
import org.jfrog.access.client.project.GrpcProjectClient;
import org.jfrog.access.client.project.ProjectEntity;
import org.jfrog.access.client.project.ProjectResourceEntity;
import org.jfrog.access.client.project.ProjectResourcesEntity;
import org.jfrog.access.client.project.ProjectSlimEntity;
import org.jfrog.access.common.ResourceType;

/**
 * Both gRPC clients are created lazily on first use from the Artifactory access client and then
 * reused for the life of this service.
 */
@RequiredArgsConstructor
@Slf4j
public class BundleAccessService {

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;

    /**
     * A GrpcProjectClient for platform-access service is initialized once and then used forever.
     * It's best to get it using {@link BundleAccessService#getGrpcProjectClient()}
     */
    private final AtomicReference<GrpcProjectClient> grpcProjectClient = new AtomicReference<>();

    /**
     * A GrpcPlatformConfigClient for platform-access service is initialized once and then used forever.
     * It's best to get it using {@link BundleAccessService#getPlatformConfigClient()}.
     */
    private final AtomicReference<GrpcPlatformConfigClient> grpcPlatformConfigClient = new AtomicReference<>();

    @NonNull
    public String getProjectKeyByRepoKey(@NonNull String repoKey) {
        return getGrpcProjectClient().getProjectForResource(repoKey, ResourceType.REPO);
    }

    @NonNull
    public Optional<ProjectEntity> getProjectByReleaseBundleRepoKey(@NonNull String repoKey) {
        // Rebuilds the whole repo-to-project map on every call, so each single lookup fetches all
        // projects.
        return Optional.ofNullable(getBundleReposToProjects().get(repoKey));
    }

    @NonNull
    public Optional<ProjectSlimEntity> getProjectSlimEntity(@NonNull ProjectContext ctx) {
        // The default project is answered with empty without any gRPC call.
        if (BundleProjectUtils.isDefaultProject(ctx.getProjectKey())) {
            return Optional.empty();
        }
        return Optional.ofNullable(getGrpcProjectClient().getProjectSlimEntity(ctx.getProjectKey()));
    }

    @NonNull
    public List<ProjectEntity> getAllProjects() {
        return getGrpcProjectClient().getAllProjects();
    }

    @NonNull
    public List<String> getAllProjectsKeys() {
        return getGrpcProjectClient().getAllProjectKeys();
    }

    /**
     * Check if a project with the given projectKey exists.
     *
     * @param projectKey - The project key to check.
     * @return true if a project with the given project key doesn't exist, false otherwise.
     */
    public boolean isNonExistingProject(@Nullable String projectKey) {
        // If the project key is null, it means we are on the DEFAULT project.
        String key = Objects.isNull(projectKey) ? "default" : projectKey;
        // Existence is judged from the display name: a key counts as non-existing when the
        // returned name is one isDefaultProject accepts.
        String projectName = getGrpcProjectClient().getProjectDisplayName(key);
        return BundleProjectUtils.isDefaultProject(projectName);
    }

    /**
     * Assigns a new repo to a project on Platform Access service.
     * @param resource - represents a repository resource (could be maven, local, virtual, etc)
     * @throws BundleException - On unknown failure
     */
    public void assignRepositoryToProject(@NonNull ProjectResourceEntity resource, @NonNull String projectKey) {
        try {
            getGrpcProjectClient().upsertProjectResource(projectKey, ResourceType.REPO, resource, true);
        } catch (RuntimeException ex){
            throw BundleExceptionFactory.buildInternalServerException(
                    "Failed to upsert RB repo=%s to project=%s. error=%s",
                    resource.getResourceName(),
                    projectKey,
                    ex.getMessage());
        }
    }

    /**
     * Retrieves a map of Release Bundle repo keys to their corresponding {@link ProjectEntity} instances.
     * <p>
     * This method fetches all projects via the gRPC client and inspects each project's repository resources.
     * Only repo keys that end with the Release Bundle repo suffix (as defined by
     * {@link BundleRepoUtils#getBundleRepoSuffix()}) are included in the resulting map.
     * <p>
     * This mapping allows quick lookup of the project to which a given Release Bundle repo belongs.
     *
     * @return a {@link Map} where the key is the Release Bundle repo key (ending with the suffix) and the value is the
     * {@link ProjectEntity} that owns that repo.
     */
    @NonNull
    public Map<String, ProjectEntity> getBundleReposToProjects() {
        // If two projects list the same repo key, the project that comes later from getAllProjects
        // wins, because put overwrites.
        Map<String, ProjectEntity> reposToProjects = new HashMap<>();
        for (ProjectEntity project : getGrpcProjectClient().getAllProjects()) {
            getProjectRepoKeys(project)
                    .stream()
                    .filter(repoKey -> repoKey.endsWith(BundleRepoUtils.getBundleRepoSuffix()))
                    .forEach(repoKey -> reposToProjects.put(repoKey, project));
        }
        return reposToProjects;
    }

    @NonNull
    private Set<String> getProjectRepoKeys(@NonNull ProjectEntity project) {
        // A project with no resources or no "repo" entry yields an empty set instead of null.
        return Optional.ofNullable(project.getResources())
                .map(projectResources -> projectResources.get("repo"))
                .map(ProjectResourcesEntity::getResources)
                .map(Map::keySet)
                .orElse(Collections.emptySet());
    }

    @NonNull
    public GrpcProjectClient getGrpcProjectClient() {
        // Fast path without locking; the synchronized init re-checks, so concurrent first callers
        // create only one client.
        if (Objects.isNull(grpcProjectClient.get())) {
            initGrpcProjectClient();
        }
        return grpcProjectClient.get();
    }

    @NonNull
    public GrpcPlatformConfigClient getPlatformConfigClient() {
        if (Objects.isNull(grpcPlatformConfigClient.get())) {
            initGrpcPlatformConfigClient();
        }
        return grpcPlatformConfigClient.get();
    }

    /**
     * Checks if the current user is an admin of the given project.
     *
     * @param projectKey - The project key to check.
     * @return true if the user is an admin of the project, false otherwise.
     */
    public boolean isProjectAdmin(@NonNull String projectKey) {
        return bridgeToArtifactory.isProjectAdmin(projectKey);
    }

    /**
     * Synchronized on this service, so both init methods share one lock. The re-check is needed
     * because several threads can pass the unlocked null check in the getter.
     */
    private synchronized void initGrpcProjectClient() {
        if (Objects.isNull(grpcProjectClient.get())) {
            AccessClient accessClient = bridgeToArtifactory.getAccessClient();
            grpcProjectClient.set(accessClient.cachedGrpcProject());
            log.info("Initialized Release Lifecycle project client");
        }
    }

    private synchronized void initGrpcPlatformConfigClient() {
        if (Objects.isNull(grpcPlatformConfigClient.get())) {
            AccessClient accessClient = bridgeToArtifactory.getAccessClient();
            grpcPlatformConfigClient.set(accessClient.cachedGrpcPlatformConfigs());
            log.info("Initialized Release Lifecycle platform-config client");
        }
    }
}
