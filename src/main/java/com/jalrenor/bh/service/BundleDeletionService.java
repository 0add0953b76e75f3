/*
 * Deletes Release Bundle version content, manifest evidence and extensions through the Artifactory
 * bridge, and reports local deletions of distributed versions back to Artifactory. Version
 * deletion acts only when the version path exists: it captures manifest file info first, detaches
 * the bundle from its source builds, deletes the path, updates the Xray index, then decides
 * whether to report. Reporting is guarded in layers, and remote deletions, missing manifest info,
 * ineligible repositories, absent records and non-distributed records each end it early. Reporting
 * failures are logged and never propagate to the caller.
 */
package com.jalrenor.bh.service;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.consumer.model.BundleFileInfo;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.context.BundleExtensionContext;
import com.jalrenor.bh.context.BundleSelectorContext;
import com.jalrenor.bh.context.request.bundle.BundleVersionDeleteContext;
import com.jalrenor.bh.dao.BundleRecordDao;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.service.manifest.BundleManifestService;
import com.jalrenor.bh.service.xray.BundleXrayService;
import com.jalrenor.bh.util.BundlePathUtils;

import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.Set;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Release Bundle deletion service
 */
@Slf4j
@RequiredArgsConstructor
public class BundleDeletionService {

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final BundleXrayService bundleXrayService;
    private final BundleSysConfigService bundleSysConfigService;
    private final BundleManifestService bundleManifestService;
    private final BundleBuildService bundleBuildService;
    private final BundleRecordDao bundleRecordDao;

    /**
     * Delete a Release Bundle version
     *
     * @param ctx the selector for the Release Bundle version to be deleted
     * @throws BundleException If an error occurs during the deletion process.
     */
    public void deleteBundleVersion(@NonNull BundleVersionDeleteContext ctx) throws BundleException {
        String repoPath = BundlePathUtils.buildBundleVersionPath(ctx);
        if (bridgeToArtifactory.repositoryPathExists(repoPath)) {
            // Manifest info is read before the version path is deleted so its checksum is still
            // available for the deletion report; a failed read gives an empty Optional and
            // deletion continues.
            Optional<BundleFileInfo> manifestInfo = getManifestInfo(ctx);

            bundleBuildService.detachBundleFromSourceBuilds(ctx);
            bridgeToArtifactory.deleteFiles(Set.of(repoPath), true);
            bundleXrayService.indexDeleteBundle(ctx);

            // A null manifest info makes the report step log a warning and skip reporting.
            reportDeletedLocallyIfNeeded(ctx, manifestInfo.orElse(null));
        }
    }

    /**
     * Deletes the Release Bundle version evidence
     *
     * @param ctx The bundle selector context.
     * @throws BundleException If an error occurs during the deletion process.
     */
    public void deleteEvidence(@NonNull BundleSelectorContext ctx) throws BundleException {
        String repoPath = BundlePathUtils.buildManifestPath(ctx);
        if (bridgeToArtifactory.repositoryPathExists(repoPath)) {
            bridgeToArtifactory.deleteFile(repoPath);
        }
        // When evidence is enabled, the evidence path is built from the manifest repo path, the
        // manifest file path and the manifest SHA-256, and is deleted only if present, so a
        // missing evidence file is not an error.
        if (bundleSysConfigService.isEvidenceEnabled()) {
            String subjectPath = BundlePathUtils.buildBundleManifestFilePath(ctx);
            String subjectSha256 = bundleManifestService.getBundleManifestSha256(ctx);
            String evidencePath = bundleManifestService.buildEvidenceRepoPath(repoPath, subjectPath, subjectSha256);
            if (bridgeToArtifactory.repositoryPathExists(evidencePath)) {
                bridgeToArtifactory.deleteFile(evidencePath);
            }
        }
    }

    /**
     * Deletes the Release Bundle version extension
     *
     * @param ctx The bundle extension context.
     * @throws BundleException If the extension is not found or an error occurs during the deletion process.
     */
    public void deleteExtension(@NonNull BundleExtensionContext ctx) throws BundleException {
        String repoPath = BundlePathUtils.buildBundleExtensionPath(ctx);
        // Unlike evidence deletion, a missing extension is treated as an error and raised as
        // not-found.
        if (!bridgeToArtifactory.repositoryPathExists(repoPath)) {
            throw BundleExceptionFactory.buildNotFoundException("Extension not found: %s", repoPath);
        }
        bridgeToArtifactory.deleteFile(repoPath);
    }

    /**
     * Sends the locally-deleted-at-target report with the record's service id and the manifest
     * checksum. Deletions driven remotely by distribution are skipped, and every exception during
     * the lookup or report is caught and logged.
     */
    private void reportDeletedLocallyIfNeeded(@NonNull BundleVersionDeleteContext ctx,
                                              @Nullable BundleFileInfo manifestInfo) {
        if (ctx.isRemoteDeleteByDistribution()) {
            return;
        }
        if (manifestInfo == null) {
            log.warn("Skipping deletion report for bundle {}/{}:{} - manifest info unavailable",
                    ctx.getRepositoryKey(), ctx.getReleaseBundleName(), ctx.getReleaseBundleVersion());
            return;
        }
        String repoKey = ctx.getRepositoryKey();
        if (!canHoldDistributedVersion(repoKey)) {
            return;
        }
        try {
            Optional<BundleRecord> bundleRecordOpt = bundleRecordDao.selectBundleRecord(repoKey, ctx.getReleaseBundleName(),
                    ctx.getReleaseBundleVersion());
            if (bundleRecordOpt.isEmpty()) {
                log.error("Bundle record {}/{}:{} was not found for deletion report", repoKey, ctx.getReleaseBundleName(),
                        ctx.getReleaseBundleVersion());
                return;
            }
            BundleRecord bundleRecord = bundleRecordOpt.get();
            // Example: key "release-bundles-v2" with a record whose origin is not received is
            // skipped; any key ending in "release-bundles-v2-jfds" is reported whatever the
            // origin.
            if (isNotDistributedBundleVersion(repoKey, bundleRecord)) {
                return;
            }
            bridgeToArtifactory.reportBundleLocallyDeletedFromTarget(repoKey, ctx.getReleaseBundleName(),
                    ctx.getReleaseBundleVersion(), bundleRecord.getServiceId(), manifestInfo.getSha2());
            log.info("Bundle record {}/{}:{} was reported as deleted at target", repoKey, ctx.getReleaseBundleName(),
                    ctx.getReleaseBundleVersion());
        } catch (Exception e) {
            log.error("Failed to report bundle deletion locally for bundle {}/{}:{}", repoKey, ctx.getReleaseBundleName(),
                    ctx.getReleaseBundleVersion(), e);
        }
    }

    /**
     * Any exception from the lookup becomes an empty Optional with a warning; a null result from
     * the bridge also ends up empty, since Optional.of throws inside the try.
     */
    @NonNull
    private Optional<BundleFileInfo> getManifestInfo(@NonNull BundleVersionDeleteContext ctx) {
        try {
            return Optional.of(bridgeToArtifactory.getFileInfo(BundlePathUtils.buildBundleManifestFilePath(ctx)));
        } catch (Exception e) {
            log.warn("Failed to read manifest info before deletion for bundle {}/{}:{}",
                    ctx.getRepositoryKey(), ctx.getReleaseBundleName(), ctx.getReleaseBundleVersion(), e);
            return Optional.empty();
        }
    }

    /**
     * A version counts as distributed when the repository key ends with "release-bundles-v2-jfds"
     * or the record's origin is marked received; only if both fail does this return true.
     */
    private static boolean isNotDistributedBundleVersion(@NonNull String repoKey, @NonNull BundleRecord bundleRecord) {
        return !repoKey.endsWith("release-bundles-v2-jfds") && !bundleRecord.getOrigin().isReceived();
    }

    /**
     * Matches the exact keys "release-bundles-v2" and "application-versions", or keys ending in
     * "-application-versions" or "release-bundles-v2-jfds"; for example
     * "proj-application-versions" passes while "my-release-bundles-v2" does not.
     */
    private static boolean canHoldDistributedVersion(@NonNull String repoKey) {
        return "release-bundles-v2".equals(repoKey)
                || "application-versions".equals(repoKey)
                || repoKey.endsWith("-application-versions")
                || repoKey.endsWith("release-bundles-v2-jfds");
    }
}
