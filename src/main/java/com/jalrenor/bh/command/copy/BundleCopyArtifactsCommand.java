package com.jalrenor.bh.command.copy;

import static com.jalrenor.bh.acl.error.factory.BundleExceptionFactory.buildBadRequestException;
import static com.jalrenor.bh.async.BundleAsyncContext.asyncCtx;
import static com.jalrenor.bh.util.BundleDateTimeUtils.auditTimestampAfter;
import static com.jalrenor.bh.util.BundleProjectUtils.resolveBundleRepoAndProject;
import static com.jalrenor.bh.util.BundleRepoUtils.isSupportedPackageType;
import static com.jalrenor.bh.util.BundleRepoUtils.isSupportedRepoTypeForCopy;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.consumer.model.BundleRepoConfig;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.copy.BundleCopyContext;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.model.bundle.BundleArtifact;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;
import com.jalrenor.bh.model.manifest.BundleManifest;
import com.jalrenor.bh.resource.model.request.copy.CreateBundleCopyRequest;
import com.jalrenor.bh.resource.model.response.copy.BundleCopyResponse;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.service.manifest.BundleManifestService;
import com.jalrenor.bh.util.BundleAuthUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;
import com.jalrenor.bh.validator.permissions.BundleSourcesPermissionValidator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Orchestrates a copy operation for a Release Bundle version.
 * <p>
 * Delegates the actual file copy and audit record updates to {@link BundleCopyArtifactsTxCommand#copyTx},
 * optionally executing it asynchronously on the Artifactory async thread pool via
 * {@link BundleCopyArtifactsAsyncCommand}.
 *
 * @see BundleCopyArtifactsTxCommand#copyTx
 * @see BundleCopyArtifactsAsyncCommand#copyAsync
 */
@Slf4j
@RequiredArgsConstructor
public class BundleCopyArtifactsCommand {

    /**
     * Bundle statuses in which a copy is allowed.
     */
    private static final Set<EventStatus> COPYABLE_STATUSES =
            Set.of(EventStatus.COMPLETED, EventStatus.ROLLBACK_FAILED, EventStatus.DELETION_FAILED);

    /**
     * Maximum length for audit event messages.
     */
    static final int MAX_AUDIT_MESSAGE_LENGTH = 256;

    private final BundleCopyArtifactsTxCommand bundleCopyArtifactsTxCommand;
    private final BundleCopyArtifactsAsyncCommand bundleCopyArtifactsAsyncCommand;
    private final BundleRecordService bundleRecordService;
    private final BundleManifestService bundleManifestService;
    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final BundlePermissionValidatorFactory permissionValidatorFactory;
    private final BundleSourcesPermissionValidator bundleSourcesPermissionValidator;

    /**
     * Copies all artifacts from a Release Bundle version to one or more target repositories.
     * Delegates to {@link BundleCopyArtifactsTxCommand#copyTx} either synchronously or
     * asynchronously on the Artifactory async thread pool based on {@link BundleCopyContext#isAsync()}.
     *
     * @param ctx the copy context identifying the source RB, target repos, and async flag
     * @param request the request containing the list of target repository keys
     * @return a copy response with the source RB and target repos
     * @throws BundleException on failure
     */
    @NonNull
    public BundleCopyResponse copy(@NonNull BundleCopyContext ctx, @NonNull CreateBundleCopyRequest request)
            throws BundleException {
        // Get the repo and project keys associated with the copy request
        resolveBundleRepoAndProject(ctx);

        // A validator is obtained from the factory on every call rather than held as a field.
        var validator = permissionValidatorFactory.get();
        // Check that the user has read permissions in the source RB repository
        validator.validateBundleReadPermitted(ctx);

        // Find the record in the DB with the corresponding Release Bundle's data
        BundleRecord bundleRecord = bundleRecordService.getBundleRecord(ctx);
        // These values are captured on the calling thread and passed down, so the STARTED,
        // COMPLETED and FAILED events share one user, one repo message and one operation id in
        // both modes.
        String createdBy = BundleAuthUtils.getCurrentUsername();
        String targetReposMessage = buildTargetReposMessage(request.getTargetRepositories());
        // A fresh id is made per call so that every audit event of this copy can be tied together.
        String copyOperationId = UUID.randomUUID().toString();

        // Validation failures inside this try are audited as FAILED even though no STARTED event
        // exists yet. Failures above it, such as a missing record or read permission, are not
        // audited because the record id is needed first.
        try {
            // Make sure that the RB copying process can start
            validateBundleIsAvailableForCopy(bundleRecord);
            // Resolve and validate each target repository: check existence, supported type, supported package type
            Map<String, List<String>> packageTypeToRepos = resolveTargetRepositories(request.getTargetRepositories());

            // Read artifacts from the bundle manifest
            BundleManifest manifest = bundleManifestService.readBundleManifest(ctx);
            List<BundleArtifact> artifacts = manifest.getArtifacts();

            // This throws if any artifact's package type has no target repo. Each map value holds
            // at least one repo, so after this call every artifact gets target paths.
            Map<String, List<String>> compatibleReposByPackageType = resolveCompatibleRepos(artifacts, packageTypeToRepos);

            Map<BundleArtifact, Set<String>> artifactTargetPaths =
                    resolveArtifactTargetPaths(artifacts, compatibleReposByPackageType);

            // All permission checks finish before the STARTED audit and before any copy, so a
            // missing permission stops the request before anything is written.
            validateTargetPermissions(artifactTargetPaths);

            // STARTED is recorded before dispatch. In async mode this method returns while the
            // copy may still be running.
            bundleRecordService.auditBundleOperation(bundleRecord.getBundleId(), EventStatus.STARTED, AuditSubjectType.COPY,
                    copyOperationId, createdBy, ctx.getCreatedMillis(), targetReposMessage, null);
            // In async mode, copy failures are caught and audited inside copyAsync and do not
            // reach the catch below.
            if (ctx.isAsync()) {
                // Asynchronous copy
                bundleCopyArtifactsAsyncCommand.copyAsync(asyncCtx(), ctx, createdBy, artifactTargetPaths, bundleRecord,
                        copyOperationId, targetReposMessage);
                // This only means the copy was handed off; completion or failure shows up later as
                // a COMPLETED or FAILED audit event.
                log.info("Async copy of {} artifacts started for RB {} to repositories {}",
                        artifacts.size(), ctx.getNameAndVersion(), request.getTargetRepositories());
            } else {
                // Synchronous copy
                bundleCopyArtifactsTxCommand.copyTx(
                        ctx, bundleRecord, artifactTargetPaths, createdBy, copyOperationId, targetReposMessage);
                log.info("Copy of {} artifacts completed for RB {} to repositories {}",
                        artifacts.size(), ctx.getNameAndVersion(), request.getTargetRepositories());
            }
        } catch (RuntimeException e) {
            // The FAILED event is audited and the exception is then rethrown, so the caller still
            // receives the original error.
            bundleRecordService.auditBundleOperationQuiet(bundleRecord.getBundleId(), EventStatus.FAILED,
                    AuditSubjectType.COPY, copyOperationId, createdBy,
                    auditTimestampAfter(ctx.getCreatedMillis()), buildErrorMessage(e));
            throw e;
        }
        // The response echoes the requested target repos, not the resolved target paths.
        return buildCopyResponse(ctx, request);
    }

    /**
     * Resolves each target repository key: verifies it exists, has a supported repository type and
     * package type, and groups repos by package type for artifact-level compatibility matching.
     *
     * @param targetRepositories the set of target repository keys from the copy request
     * @return a map of package type to the list of target repository keys with that type
     * @throws BundleException if a repository is missing or has an unsupported repository or package type
     */
    @NonNull
    private Map<String, List<String>> resolveTargetRepositories(@NonNull Set<String> targetRepositories) {
        // LinkedHashMap keeps the request's iteration order. The first invalid repo aborts the
        // whole request, so no partial map is ever used.
        Map<String, List<String>> packageTypeToRepos = new LinkedHashMap<>();
        for (String repoKey : targetRepositories) {
            // Existence is checked first, so getRepositoryConfig is only called for keys that
            // exist.
            if (!bridgeToArtifactory.repositoryExists(repoKey)) {
                throw buildBadRequestException("Target repository does not exist: %s", repoKey);
            }
            BundleRepoConfig repoConfig = bridgeToArtifactory.getRepositoryConfig(repoKey);
            if (!isSupportedRepoTypeForCopy(repoConfig)) {
                throw buildBadRequestException("Target repository '%s' has unsupported repository type: %s",
                        repoKey, repoConfig.getRepoType());
            }
            if (!isSupportedPackageType(repoConfig)) {
                throw buildBadRequestException("Target repository '%s' has unsupported package type: %s",
                        repoKey, repoConfig.getPackageType());
            }
            // Repos r1 (type X), r2 (type Y) and r3 (type X) give {X: [r1, r3], Y: [r2]}. Each
            // list is created with its first repo, so no list is empty.
            packageTypeToRepos.computeIfAbsent(repoConfig.getPackageType(), k -> new ArrayList<>()).add(repoKey);
        }
        return packageTypeToRepos;
    }

    /**
     * Verifies that every package type present in the artifact list has at least one target
     * repository. Tolerant of mixed-type target repos — only artifacts whose type is missing
     * from the target set are unmatched.
     *
     * @param artifacts             the artifact list from the bundle manifest
     * @param packageTypeToRepos    map of package type to target repository keys
     * @return the given map of package type to target repository keys
     * @throws BundleException if any artifact package type has no matching target repository
     */
    @NonNull
    private static Map<String, List<String>> resolveCompatibleRepos(
            @NonNull List<BundleArtifact> artifacts, @NonNull Map<String, List<String>> packageTypeToRepos) {
        // Each missing type is listed once and in sorted order. Artifact types [Y, X, Y] with only
        // Z targeted give "X, Y". Target repos whose type no artifact uses are accepted silently.
        List<String> uncoveredTypes = artifacts.stream()
                .map(BundleArtifact::getPackageType)
                .filter(type -> !packageTypeToRepos.containsKey(type))
                .distinct()
                .sorted()
                .toList();
        if (!uncoveredTypes.isEmpty()) {
            throw buildBadRequestException(
                    "No compatible target repository for package type(s): %s. "
                            + "Target repositories must be of the same package type.",
                    String.join(", ", uncoveredTypes));
        }
        return packageTypeToRepos;
    }

    /**
     * Validates that the bundle is in a copyable state (COMPLETED, ROLLBACK_FAILED, or
     * DELETION_FAILED).
     *
     * @param bundleRecord the bundle record to validate
     * @throws BundleException if the bundle status is not copyable
     */
    private static void validateBundleIsAvailableForCopy(@NonNull BundleRecord bundleRecord) {
        if (!COPYABLE_STATUSES.contains(bundleRecord.getStatus())) {
            throw buildBadRequestException(
                    "Invalid bundle status: %s. Only completed bundles can be copied.", bundleRecord.getStatus());
        }
    }

    /**
     * Resolves the target paths for each artifact based on its package type and the compatible
     * repositories. Artifacts with no compatible target repositories are excluded.
     *
     * @param artifacts             the list of artifacts from the bundle manifest
     * @param compatibleReposByPackageType map of package type to target repo keys
     * @return an ordered map of each copyable artifact to its set of target file paths
     */
    @NonNull
    private static Map<BundleArtifact, Set<String>> resolveArtifactTargetPaths(
            @NonNull List<BundleArtifact> artifacts, @NonNull Map<String, List<String>> compatibleReposByPackageType) {
        // Use LinkedHashMap to preserve manifest ordering
        Map<BundleArtifact, Set<String>> result = new LinkedHashMap<>(artifacts.size());
        for (BundleArtifact artifact : artifacts) {
            // getOrDefault handles types absent from the map instead of returning null.
            List<String> compatibleRepos = compatibleReposByPackageType.getOrDefault(artifact.getPackageType(), List.of());
            if (!compatibleRepos.isEmpty()) {
                // Repos [r1, r2] and pathAndName "a/b.jar" give {"r1/a/b.jar", "r2/a/b.jar"}.
                // Order inside the set is not preserved.
                Set<String> targetPaths = compatibleRepos.stream()
                        .map(repoKey -> repoKey + "/" + artifact.getPathAndName())
                        .collect(Collectors.toSet());
                result.put(artifact, targetPaths);
            }
        }
        return result;
    }

    /**
     * Verifies the current user has write (or overwrite) permission on every target path for
     * every resolved artifact. For paths that already exist, overwrite permission is required;
     * for new paths, write permission is sufficient.
     *
     * @param artifactTargetPaths each resolved artifact mapped to its target file paths
     * @throws BundleException if the current user lacks permission on any target path
     */
    private void validateTargetPermissions(@NonNull Map<BundleArtifact, Set<String>> artifactTargetPaths) {
        for (Set<String> targetPaths : artifactTargetPaths.values()) {
            for (String targetPath : targetPaths) {
                // Overwrite permission is only demanded for a path that already exists when this
                // check runs.
                if (bridgeToArtifactory.repositoryPathExists(targetPath)) {
                    bundleSourcesPermissionValidator.validateArtifactOverwritePermitted(targetPath);
                } else {
                    bundleSourcesPermissionValidator.validateArtifactWritePermitted(targetPath);
                }
            }
        }
    }

    /**
     * Builds the error message to store in audit records. If the failure is an internal error
     * (status code >= 500), a generic message is returned to avoid leaking implementation details
     * in the audit trail. Client errors (status < 500) are stored with their public message.
     *
     * @param e the exception to summarize for the audit record
     * @return a safe error message for audit recording
     */
    @NonNull
    static String buildErrorMessage(@NonNull RuntimeException e) {
        // Internal errors (>= 500) might contain implementation details in the exception message,
        // so replace with a generic message. Client errors (< 500) describe issues the caller can correct.
        if (e instanceof BundleException bundleEx && bundleEx.getStatusCode() < 500) {
            // The width limit includes the "..." marker. A 300-character message becomes its first
            // 253 characters plus "...", which is 256 in total.
            return StringUtils.abbreviate(bundleEx.getPublicMessage(), "...", MAX_AUDIT_MESSAGE_LENGTH);
        }
        // Every RuntimeException that is not a BundleException also gets this generic text.
        return "An unexpected error has occurred";
    }

    /**
     * Builds a human-readable summary of the target repositories for the audit event records.
     * Sorted for consistent output across repeated copy operations.
     * The message is truncated if it exceeds {@value #MAX_AUDIT_MESSAGE_LENGTH} characters.
     *
     * @param targetRepositories the target repository keys from the copy request
     * @return a formatted message listing the target repositories
     */
    @NonNull
    static String buildTargetReposMessage(@NonNull Set<String> targetRepositories) {
        // {"b", "a"} gives "Target repositories: a, b". An empty set gives just the prefix.
        StringJoiner message = new StringJoiner(", ", "Target repositories: ", "");
        targetRepositories.stream().sorted().forEach(message::add);
        // The prefix counts toward the 256-character limit.
        return StringUtils.abbreviate(message.toString(), "...", MAX_AUDIT_MESSAGE_LENGTH);
    }

    /**
     * Builds the copy response from the resolved copy context and original request.
     *
     * @param ctx the copy context with source RB details
     * @param request the original copy request with target repositories
     * @return a populated copy response
     */
    @NonNull
    private static BundleCopyResponse buildCopyResponse(@NonNull BundleCopyContext ctx, @NonNull CreateBundleCopyRequest request) {
        return BundleCopyResponse.builder()
                .sourceRepositoryKey(ctx.getRepositoryKey())
                .sourceReleaseBundleName(ctx.getReleaseBundleName())
                .sourceReleaseBundleVersion(ctx.getReleaseBundleVersion())
                .targetRepositories(request.getTargetRepositories())
                .build();
    }
}
