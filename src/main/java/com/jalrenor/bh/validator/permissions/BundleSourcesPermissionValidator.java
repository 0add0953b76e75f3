/*
 * Checks whether the current requester may read, write, delete or overwrite artifacts, or read
 * builds, by asking the Artifactory consumer bridge about ARTIFACT or BUILD scope permissions on a
 * repository path. The boolean "can" methods return the answer directly. The "validate" methods
 * throw a BundleForbiddenException with a formatted message when the answer is false. The class
 * holds only the bridge, so its calls need no ordering.
 */
package com.jalrenor.bh.validator.permissions;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.error.BundleForbiddenException;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.jfrog.access.common.PermissionScopeResourceType;

/**
 * Validates permissions against the Release Bundles sources (builds and artifacts)
 */
@AllArgsConstructor
public class BundleSourcesPermissionValidator {
    /**
     * Sole state; every check asks this bridge once for each permission it needs.
     */
    private final BundleArtifactoryConsumerBridge bundleArtifactoryConsumerBridge;

    public boolean canReadArtifact(@NonNull String repoPath) throws BundleException {
        return bundleArtifactoryConsumerBridge.hasPermission(PermissionScopeResourceType.ARTIFACT, "read", repoPath);
    }

    /**
     * Overwrite needs both write and delete on the same path, and the && skips the delete query
     * when write is denied. Example: write true and delete false give false.
     */
    public boolean canOverwriteArtifact(@NonNull String repoPath) throws BundleException {
        return bundleArtifactoryConsumerBridge.hasPermission(PermissionScopeResourceType.ARTIFACT, "write", repoPath) &&
                bundleArtifactoryConsumerBridge.hasPermission(PermissionScopeResourceType.ARTIFACT, "delete", repoPath);
    }

    public boolean canReadBuild(@NonNull String repoPath) throws BundleException {
        return bundleArtifactoryConsumerBridge.hasPermission(PermissionScopeResourceType.BUILD, "read", repoPath);
    }

    public void validateArtifactReadPermitted(@NonNull String repoPath) throws BundleException {
        if (!canReadArtifact(repoPath)) {
            throw buildArtifactForbiddenException(repoPath, "read");
        }
    }

    /**
     * Checks write alone, while validateArtifactOverwritePermitted requires write plus delete.
     */
    public void validateArtifactWritePermitted(@NonNull String repoPath) throws BundleException {
        if (!bundleArtifactoryConsumerBridge.hasPermission(PermissionScopeResourceType.ARTIFACT, "write", repoPath)) {
            throw buildArtifactForbiddenException(repoPath, "write");
        }
    }

    public void validateArtifactDeletePermitted(@NonNull String repoPath) throws BundleException {
        if (!bundleArtifactoryConsumerBridge.hasPermission(PermissionScopeResourceType.ARTIFACT, "delete", repoPath)) {
            throw buildArtifactForbiddenException(repoPath, "delete");
        }
    }

    public void validateBuildReadPermitted(@NonNull String repoPath) throws BundleException {
        if (!canReadBuild(repoPath)) {
            throw buildBuildForbiddenException(repoPath);
        }
    }

    /**
     * Uses the overwrite message rather than naming write or delete, even when only one of the two
     * is missing.
     */
    public void validateArtifactOverwritePermitted(@NonNull String repoPath) throws BundleException {
        if (!canOverwriteArtifact(repoPath)) {
            throw buildArtifactForbiddenOverwriteException(repoPath);
        }
    }

    /**
     * Builds the read-forbidden exception without checking or throwing it, with the same message
     * validateArtifactReadPermitted throws.
     */
    @NonNull
    public BundleForbiddenException buildArtifactForbiddenReadException(@NonNull String repoPath) {
        return buildArtifactForbiddenException(repoPath, "read");
    }

    @NonNull
    private BundleForbiddenException buildArtifactForbiddenOverwriteException(@NonNull String repoPath) {
        return BundleExceptionFactory.buildForbiddenException("No permission to overwrite an artifact in path: %s", new Object[]{repoPath});
    }

    @NonNull
    private BundleForbiddenException buildArtifactForbiddenException(@NonNull String repoPath, @NonNull String operation) {
        // The two %s slots take operation then path. Example: "delete" and "repo/a.jar" give "No
        // permission to delete an artifact in path: repo/a.jar".
        return BundleExceptionFactory.buildForbiddenException("No permission to %s an artifact in path: %s", new Object[]{operation, repoPath});
    }

    @NonNull
    public BundleForbiddenException buildBuildForbiddenException(@NonNull String repoPath) {
        // The message always says read, matching validateBuildReadPermitted, the only build check
        // here.
        return BundleExceptionFactory.buildForbiddenException("No permission to read a build in path: %s", new Object[]{repoPath});
    }
}
