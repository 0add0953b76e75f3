package com.jalrenor.bh.validator.permissions;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.error.BundleForbiddenException;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.context.BundleNameContext;
import com.jalrenor.bh.context.request.bundle.base.BundleNameBaseContext;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.util.BundlePathUtils;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.jfrog.access.common.PermissionScopeResourceType;

/**
 * This class is responsible to validate permissions for bundle operations in the new permission scheme
 */
@AllArgsConstructor
class BundleRLMPermissionValidator implements BundlePermissionValidator {
    /**
     * Every check in this class asks the bridge about the RELEASE_BUNDLE resource type. Only the
     * action string and the path differ between methods.
     */
    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;

    /**
     * Return if the current requester has permission to read the bundle.
     *
     * @param repositoryKey - The target repository key for application of the permission
     * @param name          - The bundle name
     * @param projectKey    - The project key
     * @return - True if the requester has permission, False otherwise
     */
    @Override
    public boolean isBundleReadPermitted(@NonNull String repositoryKey, @NonNull String name, @Nullable String projectKey) {
        // The resource path is the repository key and the bundle name joined by "/". For example,
        // "rb-repo" and "app" give "rb-repo/app". The path has no version segment.
        String repoPath = repositoryKey + "/" + name;
        return bridgeToArtifactory.hasPermission(PermissionScopeResourceType.RELEASE_BUNDLE, "read", repoPath);
    }

    /**
     * Return if the current requester has permission to distribute the bundle.
     *
     * @param repositoryKey - The target repository key for application of the permission
     * @param name          - The bundle name
     * @param projectKey    - The project key
     * @return - True if the requester has permission, False otherwise
     */
    @Override
    public boolean isBundleDistributePermitted(@NonNull String repositoryKey, @NonNull String name, @Nullable String projectKey) {
        String repoPath = repositoryKey + "/" + name;
        return bridgeToArtifactory.hasPermission(PermissionScopeResourceType.RELEASE_BUNDLE, "distribute", repoPath);
    }

    /**
     * Return if the current requester has permission to promote the bundle.
     * Promotion is checked with the distribute permission.
     *
     * @param repositoryKey - The target repository key for application of the permission
     * @param name          - The bundle name
     * @param projectKey    - The project key
     * @return - True if the requester has permission, False otherwise
     */
    @Override
    public boolean isBundlePromotePermitted(@NonNull String repositoryKey, @NonNull String name, @Nullable String projectKey) {
        // Promotion is checked with the same "distribute" action as distribution.
        // validateBundlePromotePermitted uses that action too, so change both together.
        return isBundleDistributePermitted(repositoryKey, name, projectKey);
    }

    /**
     * Return if the current requester has permission to create the bundle.
     *
     * @param repositoryKey - The target repository key for application of the permission
     * @param name          - The bundle name
     * @param projectKey    - The project key
     * @return - True if the requester has permission, False otherwise
     */
    @Override
    public boolean isBundleCreatePermitted(@NonNull String repositoryKey, @NonNull String name, @Nullable String projectKey) {
        String repoPath = repositoryKey + "/" + name;
        // Creation is checked with the "write" action, which is the same action
        // validateBundleWritePermitted uses. There is no separate create action.
        return bridgeToArtifactory.hasPermission(PermissionScopeResourceType.RELEASE_BUNDLE, "write", repoPath);
    }

    /**
    * Return if the current requester has permission to delete the bundle.
    *
    * @param repositoryKey - The target repository key for application of the permission
    * @param name          - The bundle name
    * @param projectKey    - The project key
    * @return - True if the requester has permission, False otherwise
    */
    @Override
    public boolean isBundleDeletePermitted(@NonNull String repositoryKey, @NonNull String name, @Nullable String projectKey) {
        String repoPath = repositoryKey + "/" + name;
        return bridgeToArtifactory.hasPermission(PermissionScopeResourceType.RELEASE_BUNDLE, "delete", repoPath);
    }

    /**
     * Return if the current requester has permission to annotate the bundle.
     *
     * @param repositoryKey - The target repository key for application of the permission
     * @param name          - The bundle name
     * @param projectKey    - The project key
     * @return - True if the requester has permission, False otherwise
     */
    @Override
    public boolean isBundleAnnotatePermitted(@NonNull String repositoryKey, @NonNull String name, @Nullable String projectKey) {
        String repoPath = repositoryKey + "/" + name;
        return bridgeToArtifactory.hasPermission(PermissionScopeResourceType.RELEASE_BUNDLE, "annotate", repoPath);
    }

    /**
     * Validate if the user can read a bundle according to the new permission scheme
     * @param ctx - The common request context
     * @throws BundleForbiddenException is thrown if not
     */
    @Override
    public void validateBundleReadPermitted(@NonNull BundleNameContext ctx, @Nullable String projectKey) throws BundleException {
        // Unlike the boolean methods above, this builds the path from the context through
        // BundlePathUtils instead of joining strings here.
        String repoPath = BundlePathUtils.buildBundleNamePath(ctx);
        if (!bridgeToArtifactory.hasPermission(PermissionScopeResourceType.RELEASE_BUNDLE, "read", repoPath)) {
            throw buildBundleForbiddenException(repoPath, "read");
        }
    }

    /**
     * Validate if the user can read a bundle according to the new permission scheme
     * @param ctx - The common request context
     * @throws BundleForbiddenException if no permission to read the bundle
     */
    @Override
    public void validateBundleReadPermitted(@NonNull BundleNameBaseContext ctx) throws BundleException {
        // The project key comes from the context itself, so callers of this overload cannot pass a
        // different one.
        validateBundleReadPermitted(ctx, ctx.getProjectKey());
    }

    /**
     * Validate if the user can write a bundle. if not, throw.
     * @param ctx - The common request context
     * @throws BundleForbiddenException if no permission to write the bundle
     */
    @Override
    public void validateBundleWritePermitted(@NonNull BundleNameBaseContext ctx) throws BundleException {
        String repoPath = BundlePathUtils.buildBundleNamePath(ctx);
        if (!bridgeToArtifactory.hasPermission(PermissionScopeResourceType.RELEASE_BUNDLE, "write", repoPath)) {
            throw buildBundleForbiddenException(repoPath, "write");
        }
    }

    /**
     * Validate if the user can distribute a bundle according to the new permission scheme
     * @param ctx - The common request context
     * @throws BundleForbiddenException if no permission to distribute the bundle
     */
    @Override
    public void validateBundleDistributePermitted(@NonNull BundleNameContext ctx) throws BundleException {
        String repoPath = BundlePathUtils.buildBundleNamePath(ctx);
        if (!bridgeToArtifactory.hasPermission(PermissionScopeResourceType.RELEASE_BUNDLE, "distribute", repoPath)) {
            throw buildBundleForbiddenException(repoPath, "distribute");
        }
    }

    /**
     * Validate if the user can promote a bundle according to the new permission scheme
     * @param ctx - The common request context
     * @throws BundleForbiddenException          if no permission to distribute the bundle
     */
    @Override
    public void validateBundlePromotePermitted(@NonNull BundleVersionBaseContext ctx) throws BundleException {
        // The check uses the "distribute" action. The thrown message therefore says "distribute",
        // not "promote", which shows the caller which permission is missing.
        String repoPath = BundlePathUtils.buildBundleNamePath(ctx);
        if (!bridgeToArtifactory.hasPermission(PermissionScopeResourceType.RELEASE_BUNDLE, "distribute", repoPath)) {
            throw buildBundleForbiddenException(repoPath, "distribute");
        }
    }

    /**
     * Validate if the user can delete a bundle according to the new permission scheme
     * @param ctx - The common request context
     * @throws BundleForbiddenException   if no permission to delete the bundle
     */
    @Override
    public void validateBundleDeletePermitted(@NonNull BundleVersionBaseContext ctx) throws BundleException {
        // Deletion is a separate "delete" action. Write permission alone does not allow it.
        String repoPath = BundlePathUtils.buildBundleNamePath(ctx);
        if (!bridgeToArtifactory.hasPermission(PermissionScopeResourceType.RELEASE_BUNDLE, "delete", repoPath)) {
            throw buildBundleForbiddenException(repoPath, "delete");
        }
    }

    /**
     * Validate if the user can annotate a bundle according to the new permission scheme
     * @param ctx - The common request context
     * @throws BundleForbiddenException   if no permission to annotate the bundle
     */
    @Override
    public void validateBundleAnnotatePermitted(@NonNull BundleVersionBaseContext ctx) throws BundleException {
        // Annotation has its own "annotate" action. Neither read nor write permission covers it.
        String repoPath = BundlePathUtils.buildBundleNamePath(ctx);
        if (!bridgeToArtifactory.hasPermission(PermissionScopeResourceType.RELEASE_BUNDLE, "annotate", repoPath)) {
            throw buildBundleForbiddenException(repoPath, "annotate");
        }
    }

    /**
     * In this permission scheme there is nothing to verify here.
     */
    @Override
    public void validateAppTrustToken() throws BundleException {
    }

    /**
     * This is public so callers can build the same read-forbidden exception and throw it later,
     * without running a check first.
     */
    @NonNull
    @Override
    public BundleForbiddenException buildBundleForbiddenReadException(@NonNull BundleVersionBaseContext ctx) {
        return buildBundleForbiddenException(BundlePathUtils.buildBundleNamePath(ctx), "read");
    }

    @NonNull
    private BundleForbiddenException buildBundleForbiddenException(@NonNull String repoPath, @NonNull String operation) {
        // The operation fills the first placeholder and the path fills the second. For example,
        // "read" and "rb-repo/app" give "No permission to read a Release Bundle in path:
        // rb-repo/app".
        return BundleExceptionFactory.buildForbiddenException("No permission to %s a Release Bundle in path: %s", new Object[]{operation, repoPath});
    }
}
