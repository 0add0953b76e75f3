package com.jalrenor.bh.service;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.consumer.model.BundleFileInfo;
import com.jalrenor.bh.acl.error.BundleWrappedException;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.ProjectRepositoryContext;
import com.jalrenor.bh.util.BundleDaoUtils;

import jakarta.annotation.Nullable;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.access.client.project.ProjectEntity;
import org.jfrog.access.client.project.ProjectResourceEntity;

import static com.jalrenor.bh.acl.error.factory.BundleExceptionFactory.buildNotFoundException;
import static com.jalrenor.bh.util.BundleProjectUtils.extractProjectKey;
import static com.jalrenor.bh.util.BundleProjectUtils.isDefaultProject;

/**
 * Keeps Release Bundle repositories existing and assigned to their project, and lists them by
 * owning project.
 */
@Slf4j
@RequiredArgsConstructor
public class BundleRepositoryService {

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final BundleAccessService bundleAccessService;

    /**
     * Ensure that Release Bundle repository in Artifactory exists and it is assigned to the owning project
     *
     * @param ctx - Project Repository context
     */
    public void ensureBundleRepoExists(@NonNull ProjectRepositoryContext ctx) throws BundleException {
        // Throws NullPointerException when the context has no repository key.
        String repoKey = Objects.requireNonNull(ctx.getRepositoryKey());
        String projectKey = extractProjectKey(repoKey);
        // The existence check and the creation are separate calls. createBundleRepository
        // tolerates the repository having been created in between.
        if (bridgeToArtifactory.repositoryExists(repoKey)) {
            ensureBundleRepoProjectAssignment(repoKey, projectKey);
        } else {
            log.debug("Auto-creating RB repo={}, project={}", repoKey, projectKey);
            createBundleRepository(repoKey, projectKey);
            // Assignment runs even when creation found the repository already there. For the
            // default project it is a no-op.
            assignBundleRepoToProject(repoKey, projectKey);
        }
    }

    /**
     * Ensure that Release Bundle repository is assigned to the owning project
     * when it is currently assigned to the default project
     */
    private void ensureBundleRepoProjectAssignment(@NonNull String repoKey, @NonNull String projectKey) {
        String assignedProjectKey = bundleAccessService.getProjectKeyByRepoKey(repoKey);
        // Only moves a repository off the default project. One already held by another non-default
        // project is left as is.
        if (isDefaultProject(assignedProjectKey) && !isDefaultProject(projectKey)) {
            // The Release Bundle repository was already created in Artifactory. Assigning it now to the associated project
            log.info("Assigning RB repo={} back to project={}", repoKey, projectKey);
            assignBundleRepoToProject(repoKey, projectKey);
        }
    }

    /**
     * Create Release Bundle repository in Artifactory
     */
    private void createBundleRepository(@NonNull String repoKey, @Nullable String projectKey) {
        try {
            bridgeToArtifactory.createBundleRepository(repoKey);
            log.debug("Created a new RB repo={}", repoKey);
        } catch (RuntimeException e) {
            // A unique-constraint failure means the repository already exists, which counts as
            // success. Any other runtime failure propagates.
            if (BundleDaoUtils.isUniqueConstraintException(e)) {
                // The repository already exists
                log.info("RB repo={} in project={} already exists", repoKey, projectKey);
            } else {
                throw e;
            }
        }
    }

    /**
     * Assign Release Bundle repository to the owning project
     */
    private void assignBundleRepoToProject(@NonNull String repoKey, @NonNull String projectKey) {
        // Returns before the project lookup, so the default project is never checked for
        // existence.
        if (isDefaultProject(projectKey)) {
            // The default project is the initial one. No need to reassign the resource to it
            return;
        }
        // Fails before building or assigning the resource, so nothing is assigned to a missing
        // project.
        if (bundleAccessService.isNonExistingProject(projectKey)) {
            throw buildNotFoundException("Project not found: %s", projectKey);
        }
        ProjectResourceEntity resource = buildProjectResourceForBundleRepo(repoKey);
        bundleAccessService.assignRepositoryToProject(resource, projectKey);
    }

    private @NonNull ProjectResourceEntity buildProjectResourceForBundleRepo(@NonNull String repoKey) {
        return ProjectResourceEntity.builder().environment("DEV").resourceName(repoKey).build();
    }

    /**
     * Get Release Bundle repository names owned by the queried project
     *
     * @param projectKey - Owning project of target Release Bundle repositories
     * @return Project RB repository names
     */
    public @NonNull Set<String> getProjectRepositoryKeys(@NonNull String projectKey) {
        Map<String, ProjectEntity> reposToProjects = bundleAccessService.getBundleReposToProjects();
        // If the project is specified, filter out Release Bundle repositories that are not owned by the specified project
        return !isDefaultProject(projectKey) ? collectProjectRepositoryKeys(projectKey, reposToProjects) : new HashSet<>(reposToProjects.keySet());
    }

    /**
     * Return the repository keys which are assigned to the queried (Non default) project.
     */
    private @NonNull Set<String> collectProjectRepositoryKeys(@NonNull String projectKey, @NonNull Map<String, ProjectEntity> reposToProjects) {
        Set<String> repositoryKeys = new HashSet<>();
        reposToProjects.forEach((repositoryKey, project) -> {
            // Compared from the non-null argument, so a repository whose project has no key never
            // matches.
            if (projectKey.equals(project.getProjectKey())) {
                repositoryKeys.add(repositoryKey);
            }
        });
        return repositoryKeys;
    }

    public @NonNull BundleFileInfo getBundleFileInfo(@NonNull String repoPath) {
        try {
            return bridgeToArtifactory.getFileInfo(repoPath);
        } catch (BundleException e) {
            String errorMessage = String.format("Failed to get bundle file info for repo path: %s", repoPath);
            log.error(errorMessage, e);
            // The checked BundleException is logged and rethrown wrapped with its cause. The
            // method declares no checked exception.
            throw new BundleWrappedException(errorMessage, e);
        }
    }

    public long getFilesCount(@NonNull String repoPath) {
        try {
            return bridgeToArtifactory.getFilesCount(repoPath);
        } catch (BundleException e) {
            String errorMessage = String.format("Failed to get files count for repo path: %s", repoPath);
            log.error(errorMessage, e);
            throw new BundleWrappedException(errorMessage, e);
        }
    }

    /**
     * Get the default deployment repository of the repository.
     *
     * @param repoKey Key of the repository.
     * @return the default deployment repository key, if any
     */
    public @NonNull Optional<String> getDefaultDeploymentRepoKey(@NonNull String repoKey) {
        // Empty when the repository has no default deployment repository.
        return bridgeToArtifactory.getDefaultDeploymentRepoKey(repoKey);
    }
}
