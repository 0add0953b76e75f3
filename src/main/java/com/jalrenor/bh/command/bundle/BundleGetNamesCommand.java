/*
 * Lists the bundle ids the caller may read. Every id from the record service is rebuilt with the
 * project key and name of its repository, taken from a repository-to-project map fetched once per
 * call. Each rebuilt id is kept if it matches the context's repository or project filter. It must
 * then also pass a read-permission check. The result is returned whole, with no paging.
 */
package com.jalrenor.bh.command.bundle;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.bundle.base.ProjectRepositoryBaseContext;
import com.jalrenor.bh.resource.model.response.bundle.GetBundleIdsResponse;
import com.jalrenor.bh.resource.model.response.bundle.element.BundleId;
import com.jalrenor.bh.service.BundleAccessService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.access.client.project.ProjectEntity;

/**
 * Bundle getting names of the bundles readable by the caller.
 */
@AllArgsConstructor
public class BundleGetNamesCommand {

    private final BundleRecordService bundleRecordService;
    private final BundleAccessService bundleAccessService;
    private final BundlePermissionValidatorFactory permissionValidator;

    @NonNull
    public GetBundleIdsResponse get(@NonNull ProjectRepositoryBaseContext ctx) throws BundleException {
        Map<String, ProjectEntity> reposToProjects = bundleAccessService.getBundleReposToProjects();
        // The stream filters in order, so the permission check runs only for ids that already
        // match the filter. permissionValidator.get() is called again for each of those ids.
        List<BundleId> bundles = bundleRecordService.getBundleIds()
                .stream()
                .map(bundleId -> buildBundleId(bundleId, reposToProjects))
                .filter(bundleId -> isMatchingBundleId(ctx, bundleId))
                .filter(bundleId -> permissionValidator.get().isBundleReadPermitted(bundleId.getRepositoryKey(), bundleId.getReleaseBundleName(), bundleId.getProjectKey()))
                .toList();

        return GetBundleIdsResponse.builder()
                .releaseBundles(bundles)
                .build();
    }

    @NonNull
    private BundleId buildBundleId(@NonNull BundleId bundleId, @NonNull Map<String, ProjectEntity> reposToProjects) {
        // A repository with no mapped project gets "default" and "Default", so a project filter of
        // "default" matches such bundles.
        Optional<ProjectEntity> project = Optional.ofNullable(reposToProjects.get(bundleId.getRepositoryKey()));
        String projectKey = project.map(ProjectEntity::getProjectKey).orElse("default");
        String projectName = project.map(ProjectEntity::getName).orElse("Default");

        return BundleId.builder()
                .repositoryKey(bundleId.getRepositoryKey())
                .releaseBundleName(bundleId.getReleaseBundleName())
                .projectKey(projectKey)
                .projectName(projectName)
                .draft(bundleId.isDraft())
                .build();
    }

    /**
     * If both filters are blank, everything matches. Otherwise the two filters are ORed, so
     * setting both widens the result: with repository "r1" and project "p2", a bundle in r1 under
     * p1 matches, and so does a bundle in r3 under p2.
     */
    private boolean isMatchingBundleId(@NonNull ProjectRepositoryBaseContext ctx, @NonNull BundleId bundleId) {
        return StringUtils.isBlank(ctx.getRepositoryKey()) && StringUtils.isBlank(ctx.getProjectKey()) ||
                (StringUtils.isNotBlank(ctx.getRepositoryKey()) && bundleId.getRepositoryKey().equals(ctx.getRepositoryKey())) ||
                (StringUtils.isNotBlank(ctx.getProjectKey()) && bundleId.getProjectKey().equals(ctx.getProjectKey()));
    }
}
