package com.jalrenor.bh.service;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.context.request.promotion.PromotionBaseContext;
import com.jalrenor.bh.model.evidence.Evidence;
import com.jalrenor.bh.model.evidence.EvidenceSearchResponse;
import com.jalrenor.bh.model.promotion.BundlePromotionDescriptor;
import com.jalrenor.bh.util.BundleJsonUtils;
import com.jalrenor.bh.util.BundlePathUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

/**
 * Service for searching bundle evidence.
 */
@Slf4j
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@AllArgsConstructor
public class BundleEvidenceService {
    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final BundleSysConfigService sysConfigService;


    /**
     * Returns all evidence recorded for the specified Release Bundle (RB), if available.
     * Returns an empty list if the search fails.
     *
     * @return the list of all recorded evidence for this RB
     */
    @NonNull
    public List<Evidence> getBundleEvidence(@NonNull BundleVersionBaseContext ctx) {
        try {
            String repoKey = ctx.getRepositoryKey();
            String path = ctx.getReleaseBundleName() + "/" + ctx.getReleaseBundleVersion();
            return searchEvidence(repoKey, path, "");
        } catch (RuntimeException e) {
            log.warn("Failed to get evidence for RB: {}", ctx.getNameAndVersion(), e);
            return List.of();
        }
    }

    /**
     * Returns all evidence recorded for the specified build, if available.
     * Returns an empty list if the search fails.
     *
     * @return the list of all recorded evidence for this build
     */
    @NonNull
    public List<Evidence> getBuildEvidence(@NonNull String repoKey, @NonNull String buildName, @NonNull String buildNumber, @NonNull Long buildTimestamp) {
        // Example: build number "12" with timestamp 1000 searches for "12-1000.json" under the
        // build name path.
        String buildFileName = buildNumber + "-" + buildTimestamp + ".json";
        try {
            return searchEvidence(repoKey, buildName, buildFileName);
        } catch (RuntimeException e) {
            log.warn("Failed to get evidence from build: {}/{}/{}", repoKey, buildName, buildFileName, e);
            return List.of();
        }
    }

    @NonNull
    private List<Evidence> searchEvidence(@NonNull String repoKey, @NonNull String path, @NonNull String name) {
        // When evidence is disabled, no Artifactory call is made and both public search methods
        // return an empty list.
        if (!sysConfigService.isEvidenceEnabled()) {
            return List.of();
        }
        try {
            byte[] rawResponse = bridgeToArtifactory.searchEvidence(repoKey, path, name);
            return BundleJsonUtils.readSnakeCase(rawResponse, EvidenceSearchResponse.class).getEvidence();
        } catch (RuntimeException e) {
            throw BundleExceptionFactory.buildInternalServerException(e, "Failed to search evidence: repoKey=%s, path=%s", repoKey, path);
        }
    }

    /**
     * @param repositoryPath full path to artifact.
     * @param sha256 artifact's sha256 checksum.
     * @return true if there is evidence on the artifact.
     */
    public boolean hasEvidence(@NonNull String repositoryPath, @NonNull String sha256) {
        // Not gated by isEvidenceEnabled, unlike the search methods.
        return bridgeToArtifactory.hasEvidence(repositoryPath, sha256);
    }

    /**
     * Adds the signed promotion descriptor as evidence of the promotion on the Release Bundle version,
     * when evidence is enabled.
     */
    public void createPromotionEvidence(@NonNull PromotionBaseContext ctx, @NonNull BundlePromotionDescriptor promotionDesc) {
        // Disabled evidence makes promotion evidence a silent no-op rather than an error.
        if (!sysConfigService.isEvidenceEnabled()) {
            return;
        }
        // The descriptor must already exist under the name derived from its creation millis. The
        // stream is closed by try-with-resources after the evidence is created. Runtime exceptions
        // from the bridge propagate unwrapped.
        String extensionName = BundlePathUtils.buildPromotionManifestName(promotionDesc.getCreatedMillis());
        String descriptorPath = BundlePathUtils.buildBundleExtensionPath(ctx, extensionName);
        try (InputStream envelope = bridgeToArtifactory.readFile(descriptorPath)) {
            bridgeToArtifactory.createEvidenceBySubject(BundlePathUtils.buildBundleManifestFilePath(ctx), envelope);
        } catch (IOException e) {
            throw BundleExceptionFactory.buildInternalServerException(e, "Failed to create promotion evidence: %s", descriptorPath);
        }
    }
}
