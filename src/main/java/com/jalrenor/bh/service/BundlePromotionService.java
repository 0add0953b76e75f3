package com.jalrenor.bh.service;

import com.google.common.annotations.VisibleForTesting;
import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.consumer.model.BundleFileInfo;
import com.jalrenor.bh.acl.consumer.model.PackageArtifactRole;
import com.jalrenor.bh.acl.error.BundleBadRequestException;
import com.jalrenor.bh.acl.error.BundleInternalServerException;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.context.request.promotion.PromotionBaseContext;
import com.jalrenor.bh.context.request.promotion.PromotionCreateContext;
import com.jalrenor.bh.context.request.promotion.PromotionsGetByBundleContext;
import com.jalrenor.bh.context.request.promotion.PromotionsGetByVersionContext;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.dao.record.PromotionArtifactRecord;
import com.jalrenor.bh.dao.record.PromotionRecord;
import com.jalrenor.bh.model.bundle.BundleArtifact;
import com.jalrenor.bh.model.bundle.BundleArtifactProperty;
import com.jalrenor.bh.model.bundle.BundleDescriptor;
import com.jalrenor.bh.model.bundle.BundleItemDescriptor;
import com.jalrenor.bh.model.enums.type.OverwriteStrategy;
import com.jalrenor.bh.model.extension.BundleExtension;
import com.jalrenor.bh.model.manifest.BundleManifest;
import com.jalrenor.bh.model.manifest.model.predicate.ArtifactsPromotionTarget;
import com.jalrenor.bh.model.promotion.BundlePromotionDescriptor;
import com.jalrenor.bh.model.promotion.TargetItemDescriptor;
import com.jalrenor.bh.resource.model.request.promotion.CreatePromotionRequest;
import com.jalrenor.bh.resource.model.request.promotion.element.PromotionPathMapping;
import com.jalrenor.bh.service.dao.BundlePromotionArtifactRecordService;
import com.jalrenor.bh.service.dao.BundlePromotionRecordService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.util.ApplicationContextUtils;
import com.jalrenor.bh.util.BundleJsonUtils;
import com.jalrenor.bh.util.BundlePathUtils;
import com.jalrenor.bh.util.BundleRequestUtils;
import com.jalrenor.bh.validator.permissions.BundleSourcesPermissionValidator;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.jfrog.security.crypto.signing.dsse.model.Envelope;
import org.jfrog.security.crypto.signing.dsse.util.DsseUtils;

@Slf4j
@AllArgsConstructor
public class BundlePromotionService {


    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final BundleRecordService bundleRecordService;
    private final BundlePromotionRecordService promotionRecordService;
    private final BundlePromotionArtifactRecordService promotionArtifactRecordService;
    private final BundleCopyService bundleCopyService;
    private final BundleSourcesPermissionValidator bundleSourcesPermissionValidator;


    /**
     * Validates that the user has permission to write to all target artifacts.
     * Skipped for App Trust requests.
     */
    public void validateTargetArtifactsPermissions(@NonNull Map<BundleArtifact, Set<String>> bundleItemsToRepoPaths) {
        // App Trust requests skip the per-path write check.
        if (!ApplicationContextUtils.isAppTrustRequest()) {
            bundleItemsToRepoPaths.values().stream()
                    .flatMap(Set::stream)
                    .forEach(bundleSourcesPermissionValidator::validateArtifactWritePermitted);
        }
    }

    /**
     * Promote the bundle target items to the actual artifactory repository.
     *
     * @param ctx the promotion context
     * @param promotionId the promotion id
     * @param bundleArtifactsToRepoPaths the target items map to promote
     * @throws BundleException if an error occurs
     */
    public void promoteArtifacts(@NonNull PromotionCreateContext ctx,
                                 @NonNull Long promotionId,
                                 @NonNull Map<BundleArtifact, Set<String>> bundleArtifactsToRepoPaths) throws BundleException {
        bundleArtifactsToRepoPaths.forEach((artifact, targetRepoPaths) -> {
            // Create promotion artifact records for all target paths before copying (conflicting and non-conflicting)
            targetRepoPaths.forEach(repositoryPath -> createPromotionArtifactRecord(ctx, promotionId, repositoryPath, artifact.getSha256(),
                    artifact.getPackageType(), artifact.getPackageName(), artifact.getPackageVersion(),
                    artifact.getPackageArtifactRole(), getOriginalRelPath(artifact, repositoryPath)));
            // Records must be created before this copy. Their keepOnDelete flag checks whether the
            // path already holds the same checksum, and after the copy that would always be true.
            bundleCopyService.copyBundleTargetItems(ctx, artifact, targetRepoPaths);
        });
    }

    /**
     * Gets the original relative path if it differs from the actual relative path.
     * The actual relative path is derived from the target repository path.
     *
     * @param artifact the bundle artifact
     * @param targetRepoPath the target repository path
     * @return the original relative path, or null if it's the same as the actual
     */
    @Nullable
    private String getOriginalRelPath(@NonNull BundleArtifact artifact, @NonNull String targetRepoPath) {
        String originalRelPath = artifact.getPathAndName();
        String actualRelPath = BundlePathUtils.getPathWithoutRepo(targetRepoPath);
        // For example, an artifact at "a/b/x.jar" promoted to "repo/c/x.jar" has actual path
        // "c/x.jar", so "a/b/x.jar" is returned. Equal paths give null.
        return !originalRelPath.equals(actualRelPath) ? originalRelPath : null;
    }

    /**
     * Create a promotion artifact record.
     * If record exists, use the keepOnDelete flag from it.
     * Otherwise, check if item exists in Artifactory:
     * - Item exists with the same sha256: keepOnDelete = true
     * - Otherwise: keepOnDelete = false
     *
     * @param ctx         the promotion context
     * @param promotionId the promotion id
     * @param repositoryPath the target repository path
     * @param binarySha256 the binary sha256
     * @param packageType the package type
     * @param packageName the package name
     * @param packageVersion the package version
     * @param artifactRole the package artifact role
     * @param originalRelPath the original relative path, or null if same as actual
     */
    private void createPromotionArtifactRecord(@NonNull PromotionCreateContext ctx,
                                                 @NonNull Long promotionId, @NonNull String repositoryPath,
                                                 @NonNull String binarySha256, @NonNull String packageType,
                                                 @Nullable String packageName, @Nullable String packageVersion,
                                                 @Nullable PackageArtifactRole artifactRole,
                                                 @Nullable String originalRelPath) {
        List<PromotionArtifactRecord> promotionArtifactRecords = promotionArtifactRecordService.getPromotionArtifactRecords(repositoryPath, binarySha256);
        // An existing record for the same path and checksum decides the flag, so every promotion
        // of that file shares one keepOnDelete value. With no record, keepOnDelete is true only
        // when the file was already at the path with the same checksum before this promotion. A
        // failed checksum lookup also counts as matching here and yields true.
        boolean keepOnDelete = promotionArtifactRecords.isEmpty() ?
                bridgeToArtifactory.repositoryPathExists(repositoryPath) && !isConflictingSha256(repositoryPath, binarySha256) :
                promotionArtifactRecords.getFirst().isKeepOnDelete();
        promotionArtifactRecordService.createPromotionArtifactRecord(promotionId, repositoryPath, binarySha256, packageType,
                packageName, packageVersion, artifactRole, originalRelPath, keepOnDelete, ctx.isMutable());
    }

    /**
     * Deletes the promoted artifacts the bundle version from the promotion record.
     * Removes only artifacts that are promoted exactly once and their checksum has not changed.
     *
     * @param ctx the promotion base context
     * @throws BundleException if an error occurs during deletion
     */
    public void deletePromotedArtifacts(@NonNull PromotionBaseContext ctx) throws BundleException {
        PromotionRecord promotionRecord = promotionRecordService.getPromotionRecord(ctx);
        List<PromotionArtifactRecord> records = promotionArtifactRecordService.getPromotionArtifactRecords(promotionRecord.getPromotionId());
        // Delete permission is required on every recorded path, even the ones the filter later
        // keeps.
        validateBundleTargetDeletePermitted(records);
        // Filtering must run before the records are deleted below, since isLastRemainingPromotion
        // counts the rows for each path and checksum.
        records = filterArtifactsToDelete(promotionRecord, records);
        Set<String> repoPaths = records.stream().map(PromotionArtifactRecord::getRepositoryPath).collect(Collectors.toSet());
        // All artifact rows of this promotion are removed, including those whose files were
        // filtered out and stay in place. The file paths were collected into a set beforehand, so
        // duplicate paths are deleted once.
        promotionArtifactRecordService.deletePromotionArtifactRecords(promotionRecord.getPromotionId());
        bridgeToArtifactory.deleteFiles(repoPaths);
    }

    private void validateBundleTargetDeletePermitted(@NonNull List<PromotionArtifactRecord> artifacts) throws BundleException {
        artifacts.stream()
                .map(PromotionArtifactRecord::getRepositoryPath)
                .forEach(bundleSourcesPermissionValidator::validateArtifactDeletePermitted);
    }

    @NonNull
    private List<PromotionArtifactRecord> filterArtifactsToDelete(@NonNull PromotionRecord promotionRecord,
                                                                  @NonNull List<PromotionArtifactRecord> targetItems) {
        // For each item, check if it was promoted only once and its checksum hasn't changed,
        // then delete them. Otherwise, skip.
        return targetItems.stream()
                .filter(artifact -> bridgeToArtifactory.repositoryPathExists(artifact.getRepositoryPath()))
                .filter(this::isMatchingPromotedChecksum)
                .filter(artifact -> isLastRemainingPromotion(artifact, promotionRecord))
                .toList();
    }

    /**
     * Determines that the artifact has the same checksum as when it was promoted.
     *
     * @param targetItemDesc the promotion artifact record to delete
     * @return true if the file is unchanged and it is safe to delete
     * @throws BundleException if an error occurs
     */
    private boolean isMatchingPromotedChecksum(@NonNull PromotionArtifactRecord targetItemDesc) throws BundleException {
        // The recorded sha256 is compared with the current file's sha2. A mismatch means the file
        // was replaced after promotion, so it is kept.
        String actualCheckSum = bridgeToArtifactory.getFileInfo(targetItemDesc.getRepositoryPath()).getSha2();
        if (!targetItemDesc.getBinarySha256().equals(actualCheckSum)) {
            log.info("Skipping deletion of promoted artifact as its checksum has changed. " +
                    "Path: {}, promoted checksum: {}, actual checksum: {}", targetItemDesc.getRepositoryPath(), targetItemDesc.getBinarySha256(), actualCheckSum);
            return false;
        }
        return true;
    }

    /**
     * Determines if the artifact was promoted only once and that promotion is to the current promotion record.
     *
     * @param itemDesc the promotion artifact record to delete
     * @param promotionRecord the current promotion record
     * @return true if the promotion rows for the artifact equal the current promotion record in promotion artifacts table
     */
    private boolean isLastRemainingPromotion(@NonNull PromotionArtifactRecord itemDesc, @NonNull PromotionRecord promotionRecord) {
        List<PromotionArtifactRecord> promotionArtifactRecords = promotionArtifactRecordService
                .getPromotionArtifactRecords(itemDesc.getRepositoryPath(), itemDesc.getBinarySha256());
        // Any other count means another promotion also references this exact path and checksum, or
        // none does, so the file is kept.
        if (promotionArtifactRecords.size() != 1) {
            return false;
        }
        PromotionArtifactRecord promotionArtifactRecord = promotionArtifactRecords.getFirst();
        if (promotionArtifactRecord.getPromotionId() != promotionRecord.getPromotionId()) {
            return false;
        }
        // keepOnDelete is true when the file was already present before the promotion, so deleting
        // the promotion must not remove it.
        return !promotionArtifactRecord.isKeepOnDelete(); // Only delete if keepOnDelete is false
    }

    @NonNull
    public List<PromotionRecord> getPromotionRecords(@NonNull PromotionsGetByVersionContext ctx) throws BundleException {
        return promotionRecordService.getPromotionRecords(ctx);
    }

    @NonNull
    public Map<PromotionRecord, BundleRecord> getBundleWithPromotionRecords(@NonNull PromotionsGetByBundleContext ctx) throws BundleException {
        return promotionRecordService.getPromotionWithBundleRecords(ctx);
    }

    /**
     * Reads the promotion descriptor, kept as the signed promotion extension of the bundle version.
     *
     * @param ctx the promotion context
     * @return the promotion descriptor
     * @throws BundleException if the promotion descriptor can't be read
     */
    @NonNull
    public BundlePromotionDescriptor getPromotionDescriptor(@NonNull PromotionBaseContext ctx) throws BundleException {
        // The extension name comes only from the context's creation millis, so each promotion is
        // located by its timestamp.
        String extensionName = BundlePathUtils.buildPromotionManifestName(ctx.getCreatedMillis());
        String repoPath = BundlePathUtils.buildBundleExtensionPath(ctx, extensionName);
        if (!bridgeToArtifactory.repositoryPathExists(repoPath)) {
            throw BundleExceptionFactory.buildNotFoundException("Promotion not found: %s", repoPath);
        }
        try (InputStream is = bridgeToArtifactory.readFile(repoPath)) {
            // There are three layers. The outer DSSE envelope is camelCase JSON, its payload is
            // base64 of a snake_case BundleExtension, and that extension's payload converts into
            // the descriptor.
            Envelope envelope = BundleJsonUtils.readCamelCase(is, Envelope.class);
            BundleExtension extension = BundleJsonUtils.readSnakeCase(DsseUtils.decodeBase64(envelope.getPayload()), BundleExtension.class);
            return BundleJsonUtils.convertSnakeCase(extension.getPayload(), BundlePromotionDescriptor.class);
        } catch (IOException e) {
            throw BundleExceptionFactory.buildInternalServerException(e, "Failed to read promotion descriptor: %s", repoPath);
        }
    }

    /**
     * Maps the source artifacts to promotion targets.
     * - Excludes conflicting target items.
     * - Resolves conflicting target items based on the overwrite strategy.
     *
     * @param sourceArtifacts      the source artifacts to map
     * @param envRepos      the target repository keys by package type
     * @param request the promotion request
     * @param isRollback whether the promotion is a rollback
     * @return the resolved promotion targets
     * @throws BundleException if an error occurs
     */
    @NonNull
    public ArtifactsPromotionTarget mapSourceArtifactsToPromotionTargets(@NonNull List<BundleArtifact> sourceArtifacts,
                                                                         @NonNull Map<String, List<String>> envRepos,
                                                                         @NonNull CreatePromotionRequest request,
                                                                         boolean isRollback) throws BundleException {
        Map<BundleArtifact, Set<String>> bundleArtifactsToRepoPaths = new LinkedHashMap<>();
        Map<BundleArtifact, Set<String>> bundleArtifactsToOverwrite = new LinkedHashMap<>();
        // The effective strategy depends on whether this is a rollback as well as on the request
        // value.
        OverwriteStrategy overwriteStrategy = BundleRequestUtils.getOverwriteStrategy(request.getOverwriteStrategy(), isRollback);

        for (BundleArtifact artifact : sourceArtifacts) {
            // Package types with no environment repository yield no targets, and such an artifact
            // is absent from both maps.
            for (String repoKey : envRepos.getOrDefault(artifact.getPackageType(), Collections.emptyList())) {
                String relativePath = applyPathMapping(request, artifact);
                // For example, repoKey "libs" and relative path "a/b.jar" give "libs/a/b.jar".
                String targetRepoPath = repoKey + "/" + relativePath;
                // A conflict means the path exists with a different checksum. A target with the
                // same checksum is promoted without being listed for overwrite.
                if (isConflictingTargetItem(targetRepoPath, artifact.getSha256())) {
                    // A conflict the strategy does not resolve by overwrite is dropped silently,
                    // so that target is neither promoted nor reported.
                    if (overwriteStrategy.resolveConflictByOverwrite(artifact, targetRepoPath)) {
                        // Overwrite permission is checked only for paths that will actually be
                        // overwritten. Those paths go into both maps.
                        validateOverwritePermission(targetRepoPath);
                        bundleArtifactsToRepoPaths.computeIfAbsent(artifact, __ -> new LinkedHashSet<>()).add(targetRepoPath);
                        bundleArtifactsToOverwrite.computeIfAbsent(artifact, __ -> new LinkedHashSet<>()).add(targetRepoPath);
                    }
                } else {
                    bundleArtifactsToRepoPaths.computeIfAbsent(artifact, __ -> new LinkedHashSet<>()).add(targetRepoPath);
                }
            }
        }

        return ArtifactsPromotionTarget.builder()
                .bundleArtifactsToPromote(bundleArtifactsToRepoPaths)
                .bundleArtifactsToOverwrite(bundleArtifactsToOverwrite)
                .build();
    }


    /**
     * Maps the bundle descriptor items to the target paths of the promotion descriptor with the same
     * checksum and relative path.
     *
     * @param bundleDesc    the bundle descriptor
     * @param promotionDesc the promotion descriptor
     * @return the bundle artifacts with their target repository paths
     */
    @NonNull
    public Map<BundleArtifact, Set<String>> mapBundleItemsToPromotionTargets(@NonNull BundleDescriptor bundleDesc,
                                                                           @NonNull BundlePromotionDescriptor promotionDesc) {
        Map<BundleArtifact, Set<String>> bundleItemsToRepoPaths = new LinkedHashMap<>();
        for (BundleItemDescriptor item : bundleDesc.getArtifacts()) {
            // A target is used only when both its checksum and its path without the repository key
            // equal the item's. Items with no such target are left out of the result.
            Set<String> targetRepoPaths = promotionDesc.getArtifacts().stream()
                    .filter(target -> item.getChecksum().equals(target.getChecksum()))
                    .map(TargetItemDescriptor::getPath)
                    .filter(path -> BundlePathUtils.getPathWithoutRepo(path).equals(item.getPath()))
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            if (!targetRepoPaths.isEmpty()) {
                bundleItemsToRepoPaths.put(toBundleArtifact(item), targetRepoPaths);
            }
        }
        return bundleItemsToRepoPaths;
    }

    @NonNull
    private static BundleArtifact toBundleArtifact(@NonNull BundleItemDescriptor item) {
        return BundleArtifact.builder()
                .path(BundlePathUtils.splitPathFromName(item.getPath()))
                .name(BundlePathUtils.splitNameFromPath(item.getPath()))
                .sha256(item.getChecksum())
                .size(item.getSize())
                .sourceRepoKey(item.getSourceRepositoryKey())
                .packageType(item.getPackageType())
                .properties(ListUtils.emptyIfNull(item.getProperties()).stream().map(BundleArtifactProperty::fromItemProperty).toList())
                .build();
    }

    /**
     * Apply the path mapping to the bundle item based on its package type.
     *
     * @param request the promotion request
     * @param artifact the bundle item
     * @return the mapped path, the original path if no mapping is applied
     */
    @NonNull
    @VisibleForTesting
    String applyPathMapping(@NonNull CreatePromotionRequest request,
                            @NonNull BundleArtifact artifact) {
        String packageType = artifact.getPackageType();
        String pathAndName = artifact.getPathAndName();
        // The first mapping whose package type matches and which changes the path wins. A matching
        // mapping that leaves the path unchanged does not stop the search. With no mappings, the
        // original path is returned.
        for (PromotionPathMapping mapping : request.getPathMappings()) {
            if (isMatchingPackageType(packageType, mapping)) {
                String mappedPathAndName = applyPathMapping(pathAndName, mapping);
                if (!pathAndName.equals(mappedPathAndName)) {
                    return mappedPathAndName;
                }
            }
        }
        return pathAndName;
    }

    @NonNull
    private String applyPathMapping(@NonNull String pathAndName, @NonNull PromotionPathMapping mapping) {
        String input = mapping.input();
        String output = mapping.output();
        try {
            // The input regex must match the whole path, because matches() is used rather than
            // find().
            Pattern inputRegex = Pattern.compile(input);
            Matcher inputMatcher = inputRegex.matcher(pathAndName);
            if (!inputMatcher.matches()) {
                return pathAndName;
            }

            String mappedPathAndName = output;
            // Each $N in the output is replaced left to right with input group N. For example,
            // input "(.*)/(.*)\.jar" and output "libs/$2/$1" map "org/foo.jar" to "libs/foo/org".
            Matcher outputMatcher = Pattern.compile("\\$(\\d+)").matcher(output);
            while (outputMatcher.find()) {
                int inputGroupRef = Integer.parseInt(outputMatcher.group(1));
                String toReplace = "\\$" + inputGroupRef;
                String replaceWith = inputMatcher.group(inputGroupRef);
                mappedPathAndName = mappedPathAndName.replaceFirst(toReplace, replaceWith);
            }
            return mappedPathAndName;
        } catch (Exception e) {
            String message = String.format("Failed promotion path mapping: %s from %s to %s", pathAndName, input, output);
            log.warn(message, e);
            throw BundleExceptionFactory.buildBadRequestException(message);
        }
    }

    private boolean isMatchingPackageType(@NonNull String packageType,
                                          @NonNull PromotionPathMapping mapping) {
        String packageTypeRegex = mapping.packageType();
        // A blank package-type regex applies the mapping to every type. Otherwise the regex must
        // match the whole type.
        return StringUtils.isBlank(packageTypeRegex) || packageType.matches(packageTypeRegex);
    }

    private void validateOverwritePermission(@NonNull String targetRepoPath) throws BundleException {
        bundleSourcesPermissionValidator.validateArtifactOverwritePermitted(targetRepoPath);
    }

    /**
     * Validates that the artifact is not associated with any immutable promotion, and cannot be deleted directly.
     *
     * @param repoPath the repo path of the artifact
     * @param sha256 the sha256 of the artifact
     * @throws BundleException if the repo path is a promotion target
     */
    public void validateNoAssociatedPromotions(@NonNull String repoPath, @NonNull String sha256) throws BundleException {
        List<PromotionArtifactRecord> records = promotionArtifactRecordService.getPromotionArtifactRecords(repoPath, sha256);
        // Only immutable promotions block deletion, and the first one found is reported. If its
        // bundle record no longer exists, nothing is thrown.
        records.stream().filter(record -> !record.isMutable()).findAny().ifPresent(promotionArtifactRecord -> {
            PromotionRecord promotionRecord = promotionRecordService.getPromotionRecord(promotionArtifactRecord.getPromotionId());
            bundleRecordService.getBundleRecordOptional(promotionRecord.getBundleId()).ifPresent(bundleRecord -> {
                throw BundleExceptionFactory.buildConflictException("The artifact " + repoPath + " is associated with the promoted Release Bundle v2 "
                        + bundleRecord.getBundleName() + ":" + bundleRecord.getBundleVersion() + " to " + promotionRecord.getStage()
                        + " and cannot be deleted directly. To delete the artifact, delete the promotion. Note, there may be other promotions.");
            });
        });
    }

    /**
     * Validate the target item does not exist with a different sha256.
     *
     * @param repoPath the target repository path
     * @param sha256   the bundle target item sha256
     */
    private void validateTargetItemNoCollision(@NonNull String repoPath, @NonNull String sha256) {
        if (isConflictingTargetItem(repoPath, sha256)) {
            throw BundleExceptionFactory.buildConflictException("Target artifact already exists: %s", repoPath);
        }
    }

    /**
     * Check if the target item exists with a different sha256.
     */
    private boolean isConflictingTargetItem(@NonNull String repoPath, @NonNull String sha256) {
        // A missing path is never a conflict.
        if (!bridgeToArtifactory.repositoryPathExists(repoPath)) {
            return false;
        }

        // If the item exists and its sha256 matches, consider it a non-conflict.
        return isConflictingSha256(repoPath, sha256);
    }

    private boolean isConflictingSha256(@NonNull String repoPath, @NonNull String sha256) {
        try {
            BundleFileInfo fileInfo = bridgeToArtifactory.getFileInfo(repoPath);
            return !sha256.equals(fileInfo.getSha2());
        } catch (BundleInternalServerException e) {
            log.info("Failed to get file info for path {}: {}", repoPath, e.getMessage());
            return false;
        }
    }

    /**
     * Resolves promotion targets based on the package type path mapping.
     * Fails on missing mappings and conflicting target items.
     *
     * @param manifest the bundle manifest.
     * @param mappings the path mapping.
     * @return the resolved promotion targets.
     */
    @NonNull
    public Map<BundleArtifact, Set<String>> mapSourceArtifactsToPromotionTargetsByPathMapping(@NonNull BundleManifest manifest, @NonNull Map<String, Map<String, String>> mappings) {
        Map<BundleArtifact, Set<String>> bundleItemsToRepoPaths = new LinkedHashMap<>();

        for (BundleArtifact artifact : manifest.getArtifacts()) {
            String packageType = artifact.getPackageType();
            Map<String, String> mapping = mappings.get(packageType);
            // Every artifact needs a mapping for its package type and its exact path and name. One
            // missing entry fails the whole call, and no partial map is returned.
            if (mapping == null) {
                throw new BundleBadRequestException("No mapping found for package type: " + packageType);
            }
            // The mapped value is used as the full target repository path, including the
            // repository key.
            String targetFilePath = mapping.get(artifact.getPathAndName());
            if (targetFilePath == null) {
                throw new BundleBadRequestException("No mapping found for path: " + artifact.getPathAndName());
            }
            // Validate target non-conflicting
            validateTargetItemNoCollision(targetFilePath, artifact.getSha256());

            bundleItemsToRepoPaths.computeIfAbsent(artifact, __ -> new LinkedHashSet<>()).add(targetFilePath);
        }
        return bundleItemsToRepoPaths;
    }

}
