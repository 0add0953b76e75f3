/*
 * Enforces read, write, distribute, delete and annotate permissions on Release Bundles, plus read,
 * write and delete on artifacts and read on builds. Every check asks BundlePermissionsService
 * about a repository path. The validate methods throw a forbidden BundleException when it answers
 * false. Bundle checks derive the path from a BundleNameContext through BundlePathUtils, while
 * artifact and build checks take the path as given. The private builders keep the error wording
 * uniform, naming the operation and the path.
 */
package com.jalrenor.bh.validator;

import com.jalrenor.bh.acl.error.BundleForbiddenException;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.context.BundleNameContext;
import com.jalrenor.bh.service.BundlePermissionsService;
import com.jalrenor.bh.util.BundlePathUtils;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.NonNull;

/**
 * The ConstructorProperties name lets frameworks that bind constructor arguments by name match the
 * single service parameter.
 */
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties("permissionsService")}))
public class BundlePermissionValidator {

    private final BundlePermissionsService permissionsService;

    // Unlike the validate methods, this returns the answer instead of throwing, so callers can
    // filter or branch on it.
    public boolean isBundleReadPermitted(@NonNull String repositoryKey, @NonNull String name) {
        // The path is joined here as key, slash, name, rather than through BundlePathUtils as the
        // context-based checks do. For key "repo" and name "app" the service is asked about
        // "repo/app".
        String repoPath = repositoryKey + "/" + name;
        return permissionsService.canReadBundle(repoPath);
    }

    public void validateBundleReadPermitted(@NonNull BundleNameContext ctx) throws BundleException {
        // The same built path is both checked and quoted in the error, so the message shows
        // exactly what was denied.
        String repoPath = BundlePathUtils.buildBundleNamePath(ctx);
        if (!permissionsService.canReadBundle(repoPath)) {
            // The operation word is inserted into the message, giving for example "No permission
            // to read a Release Bundle in path: " followed by the path.
            throw buildBundleForbiddenException(repoPath, "read");
        }
    }

    public void validateBundleWritePermitted(@NonNull BundleNameContext ctx) throws BundleException {
        String repoPath = BundlePathUtils.buildBundleNamePath(ctx);
        if (!permissionsService.canWriteBundle(repoPath)) {
            throw buildBundleForbiddenException(repoPath, "write");
        }
    }

    public void validateBundleDistributePermitted(@NonNull BundleNameContext ctx) throws BundleException {
        String repoPath = BundlePathUtils.buildBundleNamePath(ctx);
        if (!permissionsService.canDistributeBundle(repoPath)) {
            throw buildBundleForbiddenException(repoPath, "distribute");
        }
    }

    public void validateBundleDeletePermitted(@NonNull BundleNameContext ctx) throws BundleException {
        String repoPath = BundlePathUtils.buildBundleNamePath(ctx);
        if (!permissionsService.canDeleteBundle(repoPath)) {
            throw buildBundleForbiddenException(repoPath, "delete");
        }
    }

    public void validateBundleAnnotatePermitted(@NonNull BundleNameContext ctx) throws BundleException {
        String repoPath = BundlePathUtils.buildBundleNamePath(ctx);
        if (!permissionsService.canAnnotateBundle(repoPath)) {
            throw buildBundleForbiddenException(repoPath, "annotate");
        }
    }

    // Artifact paths are passed to the service unchanged; the caller is responsible for their
    // form.
    public void validateArtifactReadPermitted(@NonNull String repoPath) throws BundleException {
        if (!permissionsService.canReadArtifact(repoPath)) {
            throw buildArtifactForbiddenException(repoPath, "read");
        }
    }

    public void validateArtifactWritePermitted(@NonNull String repoPath) throws BundleException {
        if (!permissionsService.canWriteArtifact(repoPath)) {
            throw buildArtifactForbiddenException(repoPath, "write");
        }
    }

    public void validateArtifactDeletePermitted(@NonNull String repoPath) throws BundleException {
        if (!permissionsService.canDeleteArtifact(repoPath)) {
            throw buildArtifactForbiddenException(repoPath, "delete");
        }
    }

    // Build reads have their own builder because only the read operation is checked for builds.
    public void validateBuildReadPermitted(@NonNull String repoPath) throws BundleException {
        if (!permissionsService.canReadBuild(repoPath)) {
            throw buildBuildForbiddenException(repoPath);
        }
    }

    // The format string takes the operation first and the path second, so arguments are passed in
    // that order.
    @NonNull
    private BundleForbiddenException buildBundleForbiddenException(@NonNull String repoPath, @NonNull String operation) {
        return BundleExceptionFactory.buildForbiddenException("No permission to %s a Release Bundle in path: %s", operation, repoPath);
    }

    @NonNull
    private BundleForbiddenException buildArtifactForbiddenException(@NonNull String repoPath, @NonNull String operation) {
        // Same message pattern as the bundle builder, with "an artifact" naming the resource.
        return BundleExceptionFactory.buildForbiddenException("No permission to %s an artifact in path: %s", operation, repoPath);
    }

    @NonNull
    private BundleForbiddenException buildBuildForbiddenException(@NonNull String repoPath) {
        // Read is fixed in the wording, so only the path is formatted in.
        return BundleExceptionFactory.buildForbiddenException("No permission to read a build in path: %s", repoPath);
    }
}
