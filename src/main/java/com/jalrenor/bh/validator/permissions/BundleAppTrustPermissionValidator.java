/*
 * Answers bundle permission questions for AppTrust requests by asking the Artifactory bridge
 * whether the current token holds a matching permission scope. Each bundle check builds two
 * scopes, one for the application version and one for the application. Both use the bundle name, a
 * wildcard second field and the optional project key, and the check passes if either scope is
 * held. The is methods return the answer, while the validate methods throw an insufficient-token
 * exception. validateAppTrustToken checks a fixed internal scope instead.
 */
package com.jalrenor.bh.validator.permissions;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.error.BundleForbiddenException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.context.BundleNameContext;
import com.jalrenor.bh.context.request.bundle.base.BundleNameBaseContext;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.util.BundlePermissionsUtils;
import com.jalrenor.bh.util.BundleProjectUtils;

import jakarta.annotation.Nullable;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.jfrog.access.common.PermissionScope;
import org.jfrog.access.common.PermissionScopeResourceType;
import org.jfrog.access.common.v2.Action;

@RequiredArgsConstructor(onConstructor = @__({@ConstructorProperties("bridgeToArtifactory")}))
class BundleAppTrustPermissionValidator implements BundlePermissionValidator {

    // Fixed internal scope that validateAppTrustToken requires. A token without it gets a
    // forbidden error, not an insufficient-token one.
    private static final PermissionScope appTrustScope = PermissionScope.create(
            PermissionScopeResourceType.INTERNAL, "apptrust", "admin", Action.WRITE);

    // Every check in this class comes down to one or two hasPermissionScopeToken calls on this
    // bridge.
    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;

    @Override
    public boolean isBundleReadPermitted(@NonNull String bundleRepo, @NonNull String bundleName,
                                         @Nullable String projectKey) {
        return havePermissionScopesToken(bundleName, Action.READ, projectKey);
    }

    @Override
    public boolean isBundleDistributePermitted(@NonNull String bundleRepo, @NonNull String bundleName,
                                               @Nullable String projectKey) {
        // Distribution and promotion both map to EXECUTE, so a token allowed one is allowed the
        // other.
        return havePermissionScopesToken(bundleName, Action.EXECUTE, projectKey);
    }

    @Override
    public boolean isBundlePromotePermitted(@NonNull String bundleRepo, @NonNull String bundleName,
                                            @Nullable String projectKey) {
        return havePermissionScopesToken(bundleName, Action.EXECUTE, projectKey);
    }

    @Override
    public boolean isBundleCreatePermitted(@NonNull String bundleRepo, @NonNull String bundleName,
                                           @Nullable String projectKey) {
        // Create needs WRITE, the same action that validateBundleWritePermitted checks.
        return havePermissionScopesToken(bundleName, Action.WRITE, projectKey);
    }

    @Override
    public boolean isBundleDeletePermitted(@NonNull String bundleRepo, @NonNull String bundleName,
                                           @Nullable String projectKey) {
        return havePermissionScopesToken(bundleName, Action.DELETE, projectKey);
    }

    @Override
    public boolean isBundleAnnotatePermitted(@NonNull String bundleRepo, @NonNull String bundleName,
                                             @Nullable String projectKey) {
        return havePermissionScopesToken(bundleName, Action.ANNOTATE, projectKey);
    }

    @Override
    public void validateBundleReadPermitted(@NonNull BundleNameContext ctx, @Nullable String projectKey) {
        validatePermissionScopesToken(ctx.getReleaseBundleName(), Action.READ, projectKey);
    }

    @Override
    public void validateBundleReadPermitted(@NonNull BundleNameBaseContext ctx) {
        validatePermissionScopesToken(ctx.getReleaseBundleName(), Action.READ, ctx.getProjectKey());
    }

    @Override
    public void validateBundleWritePermitted(@NonNull BundleNameBaseContext ctx) {
        validatePermissionScopesToken(ctx.getReleaseBundleName(), Action.WRITE, ctx.getProjectKey());
    }

    @Override
    public void validateBundleDistributePermitted(@NonNull BundleNameContext ctx) {
        // The project key is derived from the repository key, while the other validate methods
        // read it from the context.
        validatePermissionScopesToken(ctx.getReleaseBundleName(), Action.EXECUTE, BundleProjectUtils.extractProjectKey(ctx.getRepositoryKey()));
    }

    @Override
    public void validateBundlePromotePermitted(@NonNull BundleVersionBaseContext ctx) {
        validatePermissionScopesToken(ctx.getReleaseBundleName(), Action.EXECUTE, ctx.getProjectKey());
    }

    @Override
    public void validateBundleDeletePermitted(@NonNull BundleVersionBaseContext ctx) {
        validatePermissionScopesToken(ctx.getReleaseBundleName(), Action.DELETE, ctx.getProjectKey());
    }

    @Override
    public void validateBundleAnnotatePermitted(@NonNull BundleVersionBaseContext ctx) {
        validatePermissionScopesToken(ctx.getReleaseBundleName(), Action.ANNOTATE, ctx.getProjectKey());
    }

    @Override
    public void validateAppTrustToken() {
        if (!bridgeToArtifactory.hasPermissionScopeToken(appTrustScope)) {
            throw buildBundleForbiddenReadException();
        }
    }

    private void validatePermissionScopesToken(@NonNull String target, @NonNull Action action,
                                               @Nullable String projectKey) {
        if (!havePermissionScopesToken(target, action, projectKey)) {
            // A denial throws instead of returning, so callers go on only when the action is
            // permitted.
            throw BundlePermissionsUtils.buildInsufficientTokenException();
        }
    }

    private boolean havePermissionScopesToken(@NonNull String target, @NonNull Action action,
                                              @Nullable String projectKey) {
        List<PermissionScope> permissionScopes = createPermissionScopes(target, action, projectKey);
        // anyMatch stops at the first scope the token holds, so the application scope is queried
        // only when the application version scope is missing.
        return permissionScopes.stream().anyMatch(bridgeToArtifactory::hasPermissionScopeToken);
    }

    @NonNull
    private List<PermissionScope> createPermissionScopes(@NonNull String target, @NonNull Action action, @Nullable String projectKey) {
        // For example, bundle app1 with READ and project p1 gives APPLICATION_VERSION app1, *,
        // READ, p1 and APPLICATION app1, *, READ, p1.
        PermissionScope scopeAppVersion = PermissionScope.create(
                PermissionScopeResourceType.APPLICATION_VERSION, target, "*", action, projectKey);
        PermissionScope scopeApp = PermissionScope.create(
                PermissionScopeResourceType.APPLICATION, target, "*", action, projectKey);
        return List.of(scopeAppVersion, scopeApp);
    }

    @NonNull
    @Override
    public BundleForbiddenException buildBundleForbiddenReadException(@NonNull BundleVersionBaseContext ctx) {
        // Every context gets the same fixed AppTrust token message.
        return buildBundleForbiddenReadException();
    }

    @NonNull
    private BundleForbiddenException buildBundleForbiddenReadException() {
        return BundleExceptionFactory.buildForbiddenException("Internal service token is required for AppTrust operation");
    }
}
