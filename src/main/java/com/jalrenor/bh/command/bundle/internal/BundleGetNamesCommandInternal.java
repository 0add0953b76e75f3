package com.jalrenor.bh.command.bundle.internal;

import com.jalrenor.bh.acl.error.BundleForbiddenException;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.bundle.base.ProjectsContext;
import com.jalrenor.bh.resource.model.response.bundle.GetBundleIdsResponse;
import com.jalrenor.bh.resource.model.response.bundle.element.BundleId;
import com.jalrenor.bh.service.BundleAccessService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.util.BundleProjectUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.access.client.project.ProjectEntity;

/**
 * Used to retrieve release bundle names.
 * Permission: PROJECT ADMIN
 */
@Slf4j
@AllArgsConstructor
public class BundleGetNamesCommandInternal {
    private final BundleRecordService bundleRecordService;
    private final BundleAccessService bundleAccessService;

    @NonNull
    public GetBundleIdsResponse get(@NonNull ProjectsContext ctx) throws BundleException {
        // Every project is loaded once and serves both the admin checks and the project name
        // lookup. Collectors.toMap throws IllegalStateException if two projects share a key.
        Map<String, ProjectEntity> projectKeysToEntities = bundleAccessService.getAllProjects()
            .stream()
            .collect(Collectors.toMap(ProjectEntity::getProjectKey, project -> project));
        List<String> repoKeys = getRepoKeys(ctx, projectKeysToEntities);
        List<BundleId> bundleIds = bundleRecordService.getBundleIdsOfAllStatuses(repoKeys, ctx.getOffset(), ctx.getLimit())
            .stream()
            .map(bundleId -> populateBundleId(bundleId, projectKeysToEntities))
            .toList();

        return GetBundleIdsResponse.builder()
            .releaseBundles(bundleIds)
            .build();
    }

    /**
     * Retrieve the repository keys associated with the provided project keys.
     * - If the projectKeys parameter is empty, the user must be a project admin of every existing project,
     * and an empty list of repository keys is returned.
     * - If non-existent project keys are provided, the user must be an admin of the default project.
     * They are considered part of the default project, therefore the default project key is used.
     */
    @NonNull
    private List<String> getRepoKeys(@NonNull ProjectsContext ctx, @NonNull Map<String, ProjectEntity> projectKeysToEntities) {
        // Null, empty or whitespace-only input means every existing project, so the user must be
        // admin of all of them. The empty repository list is passed on to the record query as is.
        if (StringUtils.isBlank(ctx.getProjectKeys())) {
            verifyProjectAdmin(projectKeysToEntities.keySet(), projectKeysToEntities);
            return List.of();
        }

        // Keys are split on commas and trimmed, so "a, b" gives ["a", "b"]. A trailing comma adds
        // no entry, but "a,,b" yields an empty key, which is not a project and is checked as
        // "default". Duplicate keys are checked and resolved twice.
        String[] projectKeysArr = ctx.getProjectKeys().split(",");
        List<String> projectKeys = Arrays.stream(projectKeysArr).map(String::trim).toList();
        verifyProjectAdmin(projectKeys, projectKeysToEntities);
        // Repository keys come from the keys as given, including ones that matched no project; the
        // "default" substitution applies only to the permission check.
        return projectKeys.stream()
            .map(BundleProjectUtils::resolveBundleRepoKey)
            .toList();
    }

    /**
     * Verify that the user is a project admin for the given project keys.
     */
    private void verifyProjectAdmin(@NonNull Collection<String> projectKeys, @NonNull Map<String, ProjectEntity> projectKeysToEntities) {
        // The first key that fails throws, so the caller gets no partial result.
        projectKeys.forEach(projectKey -> {
            if (!projectKeysToEntities.containsKey(projectKey)) {
                // Non-existent project keys are considered part of the DEFAULT project.
                // For permission checks, we use the DEFAULT project key to ensure admin-only access
                // when the project doesn't exist.
                projectKey = "default";
            }
            if (!bundleAccessService.isProjectAdmin(projectKey)) {
                throw new BundleForbiddenException("User is not a project admin for project: " + projectKey);
            }
        });
    }

    @NonNull
    private BundleId populateBundleId(@NonNull BundleId bundleId, @NonNull Map<String, ProjectEntity> projectKeysToEntities) {
        // The project key is derived from the repository key, so it may name a project missing
        // from the map.
        String projectKey = BundleProjectUtils.extractProjectKey(bundleId.getRepositoryKey());
        String projectName = resolveProjectName(projectKey, bundleId, projectKeysToEntities);

        return BundleId.builder()
            .repositoryKey(bundleId.getRepositoryKey())
            .releaseBundleName(bundleId.getReleaseBundleName())
            .projectKey(projectKey)
            .projectName(projectName)
            .draft(bundleId.isDraft())
            .build();
    }

    /**
     * A project key missing from the map falls back to the key itself as the name, rather than
     * failing the whole listing.
     */
    @NonNull
    private static String resolveProjectName(@NonNull String projectKey, @NonNull BundleId bundleId, @NonNull Map<String, ProjectEntity> projectKeysToEntities) {
        ProjectEntity project = projectKeysToEntities.get(projectKey);
        if (Objects.isNull(project)) {
            log.info("Retrieving Release Bundle: {} for deleted project key: {}", bundleId, projectKey);
            return projectKey;
        }

        return project.getName();
    }
}
