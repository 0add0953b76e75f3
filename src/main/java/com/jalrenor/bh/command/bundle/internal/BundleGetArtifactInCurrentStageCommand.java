/*
 * Looks up the SHA-256 and target repository paths of one bundle artifact as recorded by the
 * bundle's most recent copy or move promotion. get turns the full path into a bundle context and
 * resolves repo and project on it. It then cuts the "artifacts/..." suffix out with a regex, takes
 * the package type from that suffix and cleans it into a relative path. The last promotion's id,
 * the type and the path select the artifact records. With no such promotion or no matching record,
 * the response carries only an empty path list.
 */
package com.jalrenor.bh.command.bundle.internal;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.context.request.promotion.options.PromotionOperationType;
import com.jalrenor.bh.dao.record.PromotionArtifactRecord;
import com.jalrenor.bh.dao.record.PromotionRecord;
import com.jalrenor.bh.resource.model.response.bundle.internal.GetBundleArtifactInStageResponse;
import com.jalrenor.bh.service.dao.BundlePromotionArtifactRecordService;
import com.jalrenor.bh.service.dao.BundlePromotionRecordService;
import com.jalrenor.bh.util.BundlePathUtils;
import com.jalrenor.bh.util.BundleProjectUtils;

import java.util.List;
import java.util.regex.Pattern;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public class BundleGetArtifactInCurrentStageCommand {
    /**
     * The first three segments hold no slash and stand for repo, name and version, as the error
     * message says. Group 1 keeps everything from "artifacts/" on, so
     * "r/b/1.0/artifacts/docker/img/tag" gives "artifacts/docker/img/tag".
     */
    private static final Pattern ARTIFACT_PATH_PATTERN =
            Pattern.compile("^[^/]+/[^/]+/[^/]+/(artifacts/.+)$");

    private final BundlePromotionRecordService promotionRecordService;
    private final BundlePromotionArtifactRecordService promotionArtifactRecordService;

    @NonNull
    public GetBundleArtifactInStageResponse get(
            @NonNull String fullPath) throws BundleException {
        log.debug("Getting artifact in current stage for path: {}", fullPath);
        var ctx = BundleVersionBaseContext.fromRepoPath(fullPath);

        // The promotion lookup below reads ctx only after this resolution has run on it.
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);

        // Throws a bad-request exception here, before any record lookup, when the path doesn't
        // match.
        String artifactPath = extractArtifactPath(fullPath);
        String packageType = extractPackageType(artifactPath);
        String relativePath = BundlePathUtils.clearBundleItemPath(artifactPath);

        // Only COPY and MOVE promotions count, and only the latest of them is used.
        var result = promotionRecordService
                .getPromotionLastRecord(ctx, PromotionOperationType.COPY, PromotionOperationType.MOVE)
                .map(promotion -> buildArtifactModel(promotion, packageType, relativePath))
                .orElseGet(this::emptyModel);

        log.debug("Artifact result for path {}: sha256={}, promotedPaths={}",
                fullPath,
                result.getSha256(),
                result.getPromotedRepoPaths());

        return result;
    }

    @NonNull
    private GetBundleArtifactInStageResponse buildArtifactModel(
            @NonNull PromotionRecord lastPromotion,
            @NonNull String packageType,
            @NonNull String relativePath) {
        // Several records can match, one for each repository path the artifact was promoted to.
        List<PromotionArtifactRecord> artifacts = promotionArtifactRecordService
                .getArtifactByPromotion(lastPromotion.getPromotionId(), packageType, relativePath);

        if (artifacts.isEmpty()) {
            log.debug("No promoted artifacts found for path: {}", relativePath);
            return emptyModel();
        }

        List<String> promotedPaths = artifacts.stream()
                .map(PromotionArtifactRecord::getRepositoryPath)
                .toList();

        // The hash comes from the first record only, while every record's repository path is
        // listed.
        return GetBundleArtifactInStageResponse.builder()
                .sha256(artifacts.getFirst().getBinarySha256())
                .promotedRepoPaths(promotedPaths)
                .build();
    }

    @NonNull
    private String extractArtifactPath(
            @NonNull String fullPath) {
        var matcher = ARTIFACT_PATH_PATTERN.matcher(fullPath);

        if (!matcher.matches()) {
            throw BundleExceptionFactory.buildBadRequestException(
                    "Invalid path format. Expected: {repo}/{name}/{version}/artifacts/{type}/{path}, got: %s",
                    fullPath);
        }

        return matcher.group(1);
    }

    @NonNull
    private String extractPackageType(
            @NonNull String artifactPath) {
        // artifactPath is "artifacts/docker/my-image/..." - package type is the 2nd element
        String[] parts = artifactPath.split("/");
        // For "artifacts/npm/pkg/1.0.tgz" the split gives ["artifacts", "npm", "pkg", "1.0.tgz"],
        // so this returns "npm".
        return parts[1];
    }

    @NonNull
    private GetBundleArtifactInStageResponse emptyModel() {
        // Used both when no promotion exists and when the promotion has no matching artifacts;
        // sha256 is not set.
        return GetBundleArtifactInStageResponse.builder()
                .promotedRepoPaths(List.of())
                .build();
    }
}
