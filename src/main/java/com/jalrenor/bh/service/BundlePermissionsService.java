/*
 * Answers permission questions for artifacts, builds and release bundles by handing every check to
 * the consumer bridge's hasPermission. Each method pairs a fixed resource type with one of the
 * action strings below and the caller's path. The service keeps no state beyond the bridge and
 * adds no logic of its own, so the bridge alone decides the result and any BundleException it
 * throws reaches the caller unchanged.
 */
package com.jalrenor.bh.service;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.error.base.BundleException;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import static org.jfrog.access.common.PermissionScopeResourceType.ARTIFACT;
import static org.jfrog.access.common.PermissionScopeResourceType.BUILD;
import static org.jfrog.access.common.PermissionScopeResourceType.RELEASE_BUNDLE;

@RequiredArgsConstructor
public class BundlePermissionsService {
    /**
     * Action names sent to the bridge as they stand; they are public constants, so changing a
     * value changes what every check built on it asks for.
     */
    public static final String PERMISSION_READ = "read";
    public static final String PERMISSION_WRITE = "write";
    public static final String PERMISSION_DELETE = "delete";
    public static final String PERMISSION_DISTRIBUTE = "distribute";
    public static final String PERMISSION_ANNOTATE = "annotate";

    private final BundleArtifactoryConsumerBridge bundleArtifactoryConsumerBridge;

    /**
     * Artifact checks cover read, write and delete, all under the ARTIFACT resource type with the
     * given repo path.
     */
    public boolean canReadArtifact(@NonNull String repoPath) throws BundleException {
        return bundleArtifactoryConsumerBridge.hasPermission(ARTIFACT, PERMISSION_READ, repoPath);
    }

    public boolean canWriteArtifact(@NonNull String repoPath) throws BundleException {
        return bundleArtifactoryConsumerBridge.hasPermission(ARTIFACT, PERMISSION_WRITE, repoPath);
    }

    public boolean canDeleteArtifact(@NonNull String repoPath) throws BundleException {
        return bundleArtifactoryConsumerBridge.hasPermission(ARTIFACT, PERMISSION_DELETE, repoPath);
    }

    /**
     * Builds are checked only for read here, using the BUILD resource type with the same kind of
     * path argument.
     */
    public boolean canReadBuild(@NonNull String repoPath) throws BundleException {
        return bundleArtifactoryConsumerBridge.hasPermission(BUILD, PERMISSION_READ, repoPath);
    }

    /**
     * Release bundles get the widest set of actions: read, write, distribute, delete and annotate.
     * Distribute and annotate are asked only for this resource type in this class.
     */
    public boolean canReadBundle(@NonNull String repoPath) throws BundleException {
        return bundleArtifactoryConsumerBridge.hasPermission(RELEASE_BUNDLE, PERMISSION_READ, repoPath);
    }

    public boolean canWriteBundle(@NonNull String repoPath) throws BundleException {
        return bundleArtifactoryConsumerBridge.hasPermission(RELEASE_BUNDLE, PERMISSION_WRITE, repoPath);
    }

    public boolean canDistributeBundle(@NonNull String repoPath) throws BundleException {
        return bundleArtifactoryConsumerBridge.hasPermission(RELEASE_BUNDLE, PERMISSION_DISTRIBUTE, repoPath);
    }

    public boolean canDeleteBundle(@NonNull String repoPath) throws BundleException {
        return bundleArtifactoryConsumerBridge.hasPermission(RELEASE_BUNDLE, PERMISSION_DELETE, repoPath);
    }

    public boolean canAnnotateBundle(@NonNull String repoPath) throws BundleException {
        return bundleArtifactoryConsumerBridge.hasPermission(RELEASE_BUNDLE, PERMISSION_ANNOTATE, repoPath);
    }
}
