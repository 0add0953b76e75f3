/*
 * Answers and enforces whether repository paths exist by asking the Artifactory consumer bridge.
 * The boolean checks let callers decide, while the validate methods turn a wrong answer into a
 * not-found or conflict BundleException.
 */
package com.jalrenor.bh.validator;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.context.BundleVersionContext;
import com.jalrenor.bh.util.BundlePathUtils;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Checks that the paths of Release Bundle files (manifests, evidence, versions) exist, or don't, in the repository.
 */
@RequiredArgsConstructor
public class BundlePathValidator {

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;

    public boolean isExistingPath(@NonNull String repoPath) {
        return bridgeToArtifactory.repositoryPathExists(repoPath);
    }

    /**
     * A version counts as a draft when its draft manifest path, built from the context by
     * BundlePathUtils, exists.
     */
    public boolean isDraftBundle(@NonNull BundleVersionContext ctx) {
        return isExistingPath(BundlePathUtils.buildDraftBundleManifestFilePath(ctx));
    }

    public void validatePathExistence(@NonNull String repoPath) throws BundleException {
        if (!isExistingPath(repoPath)) {
            throw BundleExceptionFactory.buildNotFoundException("Path not found: %s", repoPath);
        }
    }

    /**
     * An existing path becomes a conflict error carrying that path.
     */
    public void validatePathNonExistence(@NonNull String repoPath) throws BundleException {
        if (isExistingPath(repoPath)) {
            throw BundleExceptionFactory.buildConflictException("Path already exists: %s", repoPath);
        }
    }

    /**
     * Checks the final manifest path, not the draft one, and reports the version by name and
     * version rather than by path.
     */
    public void validateBundleManifestExistence(@NonNull BundleVersionContext ctx) throws BundleException {
        if (!isExistingPath(BundlePathUtils.buildBundleManifestFilePath(ctx))) {
            throw BundleExceptionFactory.buildNotFoundException("Release Bundle version not found: %s", ctx.getNameAndVersion());
        }
    }
}
