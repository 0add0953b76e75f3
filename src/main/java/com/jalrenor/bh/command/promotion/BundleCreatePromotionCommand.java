package com.jalrenor.bh.command.promotion;

import com.google.common.annotations.VisibleForTesting;
import com.jalrenor.bh.acl.error.BundleBadRequestException;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.async.BundleAsyncContext;
import com.jalrenor.bh.command.promotion.base.BundleCreatePromotionAsyncCommand;
import com.jalrenor.bh.command.promotion.base.BundleCreatePromotionTxCommand;
import com.jalrenor.bh.command.promotion.base.BundlePromotionXrayCommand;
import com.jalrenor.bh.context.request.promotion.PromotionCreateContext;
import com.jalrenor.bh.context.request.promotion.options.PromotionOperationType;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.dao.record.PromotionRecord;
import com.jalrenor.bh.model.bundle.BundleArtifact;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.status.PromotionXrayRetrievalStatus;
import com.jalrenor.bh.model.enums.type.PromotionType;
import com.jalrenor.bh.model.manifest.BundleManifest;
import com.jalrenor.bh.resource.handler.BundleCreationHandler;
import com.jalrenor.bh.resource.model.request.promotion.CreatePromotionRequest;
import com.jalrenor.bh.resource.model.response.promotion.CreatePromotionResponse;
import com.jalrenor.bh.service.BundleCryptoKeysService;
import com.jalrenor.bh.service.BundleEnvironmentService;
import com.jalrenor.bh.service.BundlePlatformService;
import com.jalrenor.bh.service.BundleRepositoryService;
import com.jalrenor.bh.service.BundleSysConfigService;
import com.jalrenor.bh.service.dao.BundlePromotionRecordService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.service.manifest.BundleManifestService;
import com.jalrenor.bh.service.webhook.BundleEventPublisherService;
import com.jalrenor.bh.util.ApplicationContextUtils;
import com.jalrenor.bh.util.BundleCollectionUtils;
import com.jalrenor.bh.util.BundlePathUtils;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.util.BundleTransactionUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import jakarta.annotation.Nullable;

import java.beans.ConstructorProperties;
import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.common.PathMatcher;
import org.springframework.util.CollectionUtils;

import static com.jalrenor.bh.acl.error.factory.BundleExceptionFactory.buildBadRequestException;
import static com.jalrenor.bh.acl.error.factory.BundleExceptionFactory.buildConflictException;
import static com.jalrenor.bh.context.request.promotion.options.PromotionOperationType.COPY;
import static com.jalrenor.bh.context.request.promotion.options.PromotionOperationType.KEEP;
import static com.jalrenor.bh.context.request.promotion.options.PromotionOperationType.MOVE;
import static com.jalrenor.bh.model.enums.status.EventStatus.STARTED;
import static com.jalrenor.bh.util.BundleRetryStoreRecordUtils.executeActionWithRetryWithDifferentCreationTime;
import static java.util.Collections.emptySet;
import static java.util.stream.Collectors.toSet;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

/**
 * Creates promotions of Release Bundle versions to a target stage
 */
@Slf4j
@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties({"bundleCreatePromotionTxCommand", "bundleCreatePromotionAsyncCommand", "bundleCryptoKeysService", "bundleRecordService", "promotionRecordService", "bundlePlatformService", "bundleEnvironmentService", "bundleEventPublisherService", "bundleManifestService", "bundleSysConfigService", "bundleRepositoryService", "bundlePromotionXrayCommand", "permissionValidator", "bundleCreationHandler"}))
public class BundleCreatePromotionCommand {

    // This is the lower bound, in epoch milliseconds, for a user-supplied promotion creation time.
    // Smaller values are rejected as a bad request.
    static final long CREATED_MILLIS_FROM_USER_MIN = 946_684_800_000L;

    private final BundleCreatePromotionTxCommand bundleCreatePromotionTxCommand;
    private final BundleCreatePromotionAsyncCommand bundleCreatePromotionAsyncCommand;
    private final BundleCryptoKeysService bundleCryptoKeysService;
    private final BundleRecordService bundleRecordService;
    private final BundlePromotionRecordService promotionRecordService;
    private final BundlePlatformService bundlePlatformService;
    private final BundleEnvironmentService bundleEnvironmentService;
    private final BundleEventPublisherService bundleEventPublisherService;
    private final BundleManifestService bundleManifestService;
    private final BundleSysConfigService bundleSysConfigService;
    private final BundleRepositoryService bundleRepositoryService;
    private final BundlePromotionXrayCommand bundlePromotionXrayCommand;
    private final BundlePermissionValidatorFactory permissionValidator;
    private final BundleCreationHandler bundleCreationHandler;


    /**
     * Main promotion method to either create a new promotion or check if there is one in progress
     */
    @NonNull
    public CreatePromotionResponse create(@NonNull PromotionCreateContext ctx, @NonNull CreatePromotionRequest request,
            @NonNull String createdBy, @Nullable Long promotionId)
            throws BundleException {
        // enrich missing repositoryKey and projectKey
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);
        // This runs before stage resolution and the permission checks, so a disallowed no-op
        // promotion fails first.
        validateKeepPromotionRestrictions(ctx);
        request = resolvePromotionStageWithNewContext(request);
        var targetStage = request.getStage();

        // The user-supplied creation time is applied before any draft finalization.
        // finalizeDraftBundle only resets createdMillis when no user value was given, so a user
        // value survives finalization.
        resolveCreatedMillisIfNeeded(ctx, targetStage);
        permissionValidator.get().validateAppTrustToken();
        permissionValidator.get().validateBundleReadPermitted(ctx);
        permissionValidator.get().validateBundlePromotePermitted(ctx);

        var bundle = bundleRecordService.getBundleRecord(ctx);
        // A blank signing key is taken from the bundle record as loaded here, before any draft
        // finalization.
        resolveSigningKeyName(ctx, bundle);
        if (bundle.isDraft()) {
            finalizeDraftBundle(ctx, bundle);
            // Re-read after finalizing so that validateBundleStatus sees the stored post-finalize
            // status rather than the draft record loaded above.
            bundle = bundleRecordService.getBundleRecord(ctx);
        }
        validateBundleStatus(bundle);

        validatePromotionAllowed(ctx);

        var repoKey = ctx.getRepositoryKey();
        var manifest = bundleManifestService.readBundleManifest(ctx);
        // For KEEP both filters become empty sets before the stage repositories are looked up.
        var includeRepoKeys = normalizeRequestFilterValues(ctx, request.getIncludedRepositoryKeys());
        var excludeRepoKeys = normalizeRequestFilterValues(ctx, request.getExcludedRepositoryKeys());
        log.info(
                "Getting stage repos for targetStage: '{}', repoKey: '{}', includedRepoKeys: '{}', excludedRepoKeys: '{}'",
                targetStage, repoKey, includeRepoKeys, excludeRepoKeys);
        var stageRepos = bundleEnvironmentService.getEnvironmentRepositories(targetStage, repoKey, includeRepoKeys,
                excludeRepoKeys);
        // The request is replaced. From here on, included keys are defaulted, filtered by package
        // type and virtual-resolved, and for KEEP all filters and additional properties are
        // emptied.
        request = normalizePromoteRequest(ctx, request, stageRepos, manifest);
        // Subjects are filtered with the normalized source paths, after normalization, so the KEEP
        // emptying applies here too.
        manifest = filterReleaseBundleArtifacts(request, manifest);
        // For KEEP the normalized included keys are an empty set, so this drops every stage
        // repository and leaves an empty map. That is why the repository and subject checks below
        // run only for operations other than KEEP.
        stageRepos = filterEnvironmentRepositories(stageRepos, request.getIncludedRepositoryKeys());
        log.info("Stage repos: '{}'", stageRepos);

        if (ctx.getOperationType() != KEEP) {
            validateSubjectsNotEmpty(manifest);
            validateEnvironmentRepositories(targetStage, stageRepos);
            validateAllRepositoryTypesPresent(stageRepos, manifest);
        }

        checkForExistingPromotionRecord(ctx, request);
        // The key pair is validated only after the signing key name has been resolved from the
        // bundle when the user gave none.
        bundleCryptoKeysService.validateKeyPairForPromotion(ctx.getSigningKeyName());

        var isUserWaiting = false;
        // This is the stage of the latest promotion record, or an empty string when the bundle was
        // never promoted.
        var sourceStage = getSourceStage(ctx);

        // log the requested overwrite strategy
        if (!isBlank(request.getOverwriteStrategy())) {
            log.info("Promotion overwrite strategy : '{}'", request.getOverwriteStrategy());
        }

        // A null promotionId means a new promotion. Only then is the MOVE-to-same-stage check
        // applied, a STARTED record inserted and isUserWaiting set. With a given id, the record
        // already exists and isUserWaiting stays false. The reassigned ctx, possibly switched to
        // COPY, is used for the record, the transaction and the response.
        if (Objects.isNull(promotionId)) {
            isUserWaiting = true;
            ctx = validateDifferentEnvironments(ctx, sourceStage, targetStage);
            // insert a new record with state "STARTED" and return the new promotion record id
            promotionId = createPromotionRecord(ctx, createdBy, targetStage, request);
        }

        if (ctx.isAsync()) {
            // In the async path, the security status is not fetched here; isUserWaiting is passed
            // along instead.
            bundleCreatePromotionAsyncCommand.createTxAsync(BundleAsyncContext.asyncCtx(), ctx, request, bundle, manifest, stageRepos,
                    promotionId, createdBy, isUserWaiting);
        } else {
            // In the sync path, the security status is obtained before the promotion transaction
            // runs and is passed into it.
            var securityStatus = bundlePromotionXrayCommand.getSecurityStatus(bundle,
                    ctx,
                    request.getStage(),
                    stageRepos,
                    promotionId,
                    isUserWaiting);

            BundleTransactionUtils.executeCreatePromotionTxWithErrorHandling(bundleCreatePromotionTxCommand, ctx, request, createdBy, promotionId,
                    bundle, manifest, stageRepos, securityStatus);
        }

        // createdMillis in the response is the user value, the reset time after finalization, or
        // the context's original value.
        return buildCreatePromotionResponse(ctx, request, sourceStage);
    }

    /**
     * Finalizes a draft bundle before promotion; fails if the record is no longer in draft status
     */

    private void finalizeDraftBundle(@NonNull PromotionCreateContext ctx,
            @NonNull BundleRecord bundleRecord) {
        // The caller calls this only when isDraft() is true, but the stored status must also be
        // DRAFT. Anything else fails with a conflict instead of finalizing.
        if (bundleRecord.getStatus() != EventStatus.DRAFT) {
            throw buildConflictException("Cannot auto-finalize draft Release Bundle for promotion (current status: %s)",
                    bundleRecord.getStatus());
        }
        log.info("Auto-finalizing draft Release Bundle version: {} for promotion", ctx.getNameAndVersion());
        bundleCreationHandler.finalizeBundleVersion(ctx.toBundleVersionFinalizeContext());

        // Reset the promotion creation time after finalizing, unless it was provided by the user
        if (ctx.getPromotionCreatedMillisFromUser() == null)
            ctx.setCreatedMillis(Instant.now().toEpochMilli());
    }

    /**
     * Turns a promotion MOVE to the current stage into a COPY
     *
     * @param ctx         {@link PromotionCreateContext} contains the promote bundle
     *                    context
     * @param sourceStage {@link String} name of the source environment from which the bundle is being promoted
     * @param targetStage {@link String} name of the destination environment to which the bundle is being promoted
     * @return {@link PromotionCreateContext} promotion context, with COPY operation if a MOVE targets the source stage
     */

    @NonNull
    @VisibleForTesting
    PromotionCreateContext validateDifferentEnvironments(@NonNull PromotionCreateContext ctx, @NonNull String sourceStage, @NonNull String targetStage)
            throws BundleException {
        // check whether source and target are the same
        if (ctx.getOperationType() == MOVE && sourceStage.equals(targetStage)) {
            log.warn("Promotion (MOVE) to the current stage: {} attempt for RB: {}", sourceStage,
                    ctx.getNameAndVersion());
            // This returns a modified copy and leaves the given ctx unchanged, so the caller must
            // use the returned context.
            return ctx.toBuilder().operationType(COPY.name()).build();
        }
        return ctx;
    }

    /**
     * Filter artifacts in the release bundle based on inclusion and exclusion paths
     * <p>
     * Apply pattern matching to filter artifacts from the release bundle manifest.
     * </p>
     *
     * @param request  {@link CreatePromotionRequest} containing inclusion and
     *                 exclusion paths.
     * @param manifest {@link BundleManifest} representing the release bundle
     *                 manifest.
     * @return {@link BundleManifest} containing only the filtered artifacts.
     */

    @NonNull
    private BundleManifest filterReleaseBundleArtifacts(@NonNull CreatePromotionRequest request,
            @NonNull BundleManifest manifest) {

        var include = request.getIncludedSourcePaths();
        var exclude = request.getExcludedSourcePaths();

        var resources = manifest.getStatement().getSubjects()
                .stream()
                .filter(item -> {
                    // The URI is cleared to a bundle item path before the include and exclude
                    // paths are matched against it.
                    var path = BundlePathUtils.clearBundleItemPath(item.getUri());
                    return PathMatcher.matches(path, include, exclude, false);

                }).toList();
        // Returns a new manifest with only the matching subjects; the manifest read for the bundle
        // is not reassigned here.
        return new BundleManifest(manifest.getStatement().toBuilder()
                .subjects(resources)
                .build());
    }


    /**
     * Resolve the signing key name for the bundle
     *
     * @param ctx          {@link PromotionCreateContext} contains the promote bundle context
     * @param bundleRecord {@link BundleRecord} contains the bundle record
     */
    private void resolveSigningKeyName(@NonNull PromotionCreateContext ctx, @NonNull BundleRecord bundleRecord) {
        // resolve signing key name for promotion, if the key is not provided by the user use the signing key name of the bundle
        if (StringUtils.isBlank(ctx.getSigningKeyName())) {
            // A signing key given by the user is kept; only a blank one is replaced.
            ctx.setSigningKeyName(bundleRecord.getSigningKeyName());
        }
    }

    /**
     * Validates that the filtered bundle manifest still contains at least one subject, to avoid sending the
     * promotion async or creating a promotion record.
     */
    static void validateSubjectsNotEmpty(@NonNull BundleManifest manifest) {

        // A null subject list fails the same way as an empty one.
        if (CollectionUtils.isEmpty(manifest.getStatement().getSubjects())) {
            throw buildBadRequestException("Promotion needs at least 1 artifact to start -> Cannot promote with all contents excluded");
        }
    }

    /**
     * Validate bundle status is completed
     */
    static void validateBundleStatus(@NonNull BundleRecord bundleRecord) {
        var eventStatus = bundleRecord.getStatus();
        // Only COMPLETED bundles can be promoted. Drafts have already been finalized above, so a
        // failed finalization surfaces here.
        if (eventStatus != EventStatus.COMPLETED) {
            throw buildBadRequestException("Invalid status: %s for promotion", eventStatus);
        }
    }


    /**
     * Validate the stage and throw exception if no repositories are assigned to it
     *
     * @param stage    {@link String} contains the environment name
     * @param envRepos {@link Map} contains the environment's package types and their repositories
     */
    static void validateEnvironmentRepositories(@NonNull String stage, @NonNull Map<String, List<String>> envRepos)
            throws BundleBadRequestException {

        // The map here is already filtered to the included keys, so this also fires when every
        // stage repository was excluded.
        if (envRepos.isEmpty()) {
            throw buildBadRequestException("Invalid target stage: %s; no repositories assigned", stage);
        }
    }

    /**
     * Check all repository types present to perform the promotion
     *
     * @param envRepos {@link Map<String, List<String>>} contains the environment's package types and their repositories
     * @param manifest {@link BundleManifest} contains the manifest of the bundle
     * @throws BundleBadRequestException if any of the package types are missing
     */
    private void validateAllRepositoryTypesPresent(@NonNull Map<String, List<String>> envRepos, @NonNull BundleManifest manifest)
            throws BundleBadRequestException {
        // stageRepos not empty but should fail if missing at least one repo type
        if (hasMissingRepoTypes(envRepos, manifest)) {
            throw buildBadRequestException(
                    "Invalid target stage or included/excluded repositories: missing at least one valid repository per each package type to run promotion");
        }
    }

    /**
     * Validates whether promotion is allowed based on the current context.
     * <p>
     * For AppTrust requests, promotion is not allowed when the source stage is the release stage.
     * It throws an Exception when such a case occurs
     * </p>
     *
     * @param ctx {@link PromotionCreateContext} containing the context of the
     *            promotion.
     */

    @VisibleForTesting
    void validatePromotionAllowed(@NonNull PromotionCreateContext ctx) {
        if (!ApplicationContextUtils.isAppTrustRequest()) {
            return;
        }

        // Only AppTrust requests are checked. Every other request may promote from any stage.
        var releaseStage = bundleEnvironmentService.getReleaseStageName(ctx.getProjectKey());
        if (releaseStage.equals(getSourceStage(ctx))) {
            log.info("Attempt to promote from release stage: {} was detected. Aborting promotion process", releaseStage);
            throw buildBadRequestException("Promotion from release stage: %s is not allowed. Please use rollback instead", releaseStage);
        }
    }

    /**
     * Checks if the provided environment repositories map contains all package types of the bundle artifacts.
     *
     * @param envReposMap A map where the key is the package type and the value is a list of repositories.
     * @param manifest    Promotion operation information
     * @return {@code true} if the environment repositories map does not contain all required package types;
     */
    private boolean hasMissingRepoTypes(@NonNull Map<String, List<String>> envReposMap, @NonNull BundleManifest manifest) {
        var artifactPackageTypes = manifest.getArtifacts()
                .stream()
                .map(BundleArtifact::getPackageType)
                .collect(Collectors.toSet());

        // Map keys are package types. Example: a bundle with {docker, npm} and a stage map keyed
        // {docker} is missing a type. A bundle with no artifacts never is.
        return !envReposMap.keySet().containsAll(artifactPackageTypes);
    }


    /**
     * Check to see if there is already a promotion to the same stage in progress within the promotion creation
     * timeout, if so this promote bundle request fails
     *
     * @param ctx     {@link PromotionCreateContext} contains the promote bundle context
     * @param request {@link CreatePromotionRequest} contains all the request's client info
     */
    private void checkForExistingPromotionRecord(@NonNull PromotionCreateContext ctx, @NonNull CreatePromotionRequest request)
            throws BundleException {
        // check for in progress promotions
        int promotionCreationTimeoutMin = bundleSysConfigService.getPromotionCreationTimeoutMin();
        // The timeout is in minutes. The 60L makes the arithmetic long so a large int value cannot
        // overflow. Example: 30 minutes gives 30 * 60 * 1000 = 1,800,000 ms before now.
        long createdBeforeMillis = Instant.now().toEpochMilli() - promotionCreationTimeoutMin * 60L * 1000L;

        // The exception is thrown inside a Consumer, so it must be unchecked. Any in-progress
        // record for the same stage within the window fails the request with a conflict.
        promotionRecordService.getPromotionRecordInProgress(ctx, request.getStage(), createdBeforeMillis).ifPresent(promotionRecord -> {
            throw buildConflictException("Promotion to stage: %s already in progress: %s",
                    request.getStage(),
                    BundlePathUtils.buildBundleVersionPath(ctx));
        });
    }

    /**
     * Validates the repository keys in the CreatePromotionRequest and the given stage.
     * Ensures that all included repository keys are assigned to the stage and uses
     * all stage repositories when the request has no included repository keys.
     *
     * @param ctx       {@link PromotionCreateContext} the promotion create context
     * @param request   {@link CreatePromotionRequest} the original promotion request
     * @param stageRepos A map of package types to their respective repository keys for the stage.
     * @return A new {@link CreatePromotionRequest} with validated repository keys.
     */

    @NonNull
    @VisibleForTesting
    CreatePromotionRequest normalizePromoteRequest(@NonNull PromotionCreateContext ctx,
            @NonNull CreatePromotionRequest request,
            @NonNull Map<String, List<String>> stageRepos,
            @NonNull BundleManifest manifest) {
        var stage = request.getStage();
        // These are copied into fresh mutable sets because resolveVirtualRepositoryKeys adds to
        // and removes from them. The sets on the incoming request are not modified.
        Set<String> includedRepositoryKeys = new LinkedHashSet<>(
                Optional.ofNullable(request.getIncludedRepositoryKeys()).orElse(emptySet()));
        var excludedRepositoryKeys = new LinkedHashSet<>(
                Optional.ofNullable(request.getExcludedRepositoryKeys()).orElse(emptySet()));

        log.info("Validate included repo keys '{}' for stage '{}' and stageRepos: '{}'", includedRepositoryKeys, stage,
                stageRepos);

        // Only keys the user supplied are validated, before the defaulting below. An unassigned
        // included key fails the whole request rather than being dropped.
        validateIncludedRepositoryKeys(request.getStage(), includedRepositoryKeys, stageRepos);
        var includeReleaseBundledPaths = Optional.ofNullable(request.getIncludedSourcePaths()).orElse(emptySet());
        var excludedReleaseBundlePaths = Optional.ofNullable(request.getExcludedSourcePaths()).orElse(emptySet());

        // This tests the original request, not the local copy, so "no keys given" means null or
        // empty as sent.
        if (CollectionUtils.isEmpty(request.getIncludedRepositoryKeys())) {
            includedRepositoryKeys = getAllIncludedRepositoryKeys(stageRepos);
        }

        var matchingRepoKeys = getRepoKeysByBundlePackageTypes(stageRepos, manifest);
        // Keys whose package type does not appear in the bundle are dropped silently, including
        // keys the user listed explicitly. Example: included {docker-a, npm-b} with a bundle
        // holding only docker artifacts gives {docker-a}. The result no longer keeps insertion
        // order.
        includedRepositoryKeys = includedRepositoryKeys
                .stream()
                .filter(matchingRepoKeys::contains)
                .collect(Collectors.toSet());

        // This mutates in place the lists inside stageRepos (the caller's map) and both local key
        // sets. It runs after the package-type filter, so virtual keys are matched against the
        // bundle's package types before they are swapped for their deployment keys. The
        // filterEnvironmentRepositories call in create then sees the resolved keys.
        resolveVirtualRepositoryKeys(stage, stageRepos, includedRepositoryKeys, excludedRepositoryKeys);

        var properties = request.getArtifactAdditionalProperties();
        return CreatePromotionRequest.builder()
                .stage(request.getStage())
                .includedRepositoryKeys(normalizeRequestFilterValues(ctx, includedRepositoryKeys))
                .excludedRepositoryKeys(normalizeRequestFilterValues(ctx, excludedRepositoryKeys))
                .includedSourcePaths(normalizeRequestFilterValues(ctx, includeReleaseBundledPaths))
                .excludedSourcePaths(normalizeRequestFilterValues(ctx, excludedReleaseBundlePaths))
                .artifactAdditionalProperties(ctx.getOperationType() == PromotionOperationType.KEEP ? List.of() : properties)
                .promotionAuthorizationType(request.getPromotionAuthorizationType())
                .overwriteStrategy(request.getOverwriteStrategy())
                .modifications(request.getModifications())
                .build();
    }

    /**
     * Collects the stage repository keys of the package types present in the bundle
     *
     * @param stageRepos {@link Map<String, List<String>>} environment
     *                   package types and repositories
     * @param manifest   {@link BundleManifest} release bundle manifest
     * @return {@link Set<String>} repository keys matching the bundle package types
     */

    @NonNull
    private Set<String> getRepoKeysByBundlePackageTypes(@NonNull Map<String, List<String>> stageRepos,
            @NonNull BundleManifest manifest) {
        // Collect the package types of the bundle artifacts
        var packageTypes = manifest.getArtifacts().stream()
                .map(BundleArtifact::getPackageType)
                .collect(toSet());

        // Filter environment entries based on extracted package types
        return stageRepos.entrySet().stream()
                .filter(entry -> packageTypes.contains(entry.getKey()))
                .flatMap(entry -> entry.getValue().stream())
                .collect(toSet());
    }

    /**
     * Replaces virtual repository keys with their default deployment repository key.
     * If the default deployment repository is assigned only to other environments, or there is no
     * default deployment repository, the virtual repository key is removed and excluded.
     * Updates the repository keys in the provided collections accordingly.
     *
     * @param environment             The current environment for which repository keys need to be resolved.
     * @param envRepos                A map containing environment repositories, which is modified in place.
     * @param includedRepositoryKeys  A set of included repository keys to be updated if needed.
     * @param excludedRepositoryKeys  A set of excluded repository keys to be updated if needed.
     */
    @VisibleForTesting
    void resolveVirtualRepositoryKeys(@NonNull String environment,
            @NonNull Map<String, List<String>> envRepos,
            @NonNull Set<String> includedRepositoryKeys,
            @NonNull Set<String> excludedRepositoryKeys) {

        // Iterate through the environment repositories
        envRepos.values().forEach(repoKeys -> {
            // Create a copy of repoKeys to avoid ConcurrentModificationException
            List.copyOf(repoKeys).forEach(repoKey -> {
                // A key with no default deployment repository is removed from the stage list and
                // the included set, and added to the excluded set. A key that resolves to itself
                // is left untouched.
                bundleRepositoryService.getDefaultDeploymentRepoKey(repoKey).ifPresentOrElse(resolvedRepoKey -> {
                    // If the resolved repo key is the same as the original repo key, skip processing
                    if (resolvedRepoKey.equals(repoKey)) {
                        return;
                    }

                    // Check that the resolved repository is included in the given environment
                    var environments = bundleEnvironmentService.getEnvironmentsByRepo(resolvedRepoKey);
                    // If the deployment repository is assigned to other stages but not this one,
                    // the virtual key is removed and excluded. If it is assigned to no stage, or
                    // to this one, the virtual key is replaced by it in the stage lists and in
                    // both key sets.
                    if (!environments.isEmpty() && !environments.contains(environment)) {
                        removeVirtualRepoKey(repoKey, repoKeys, includedRepositoryKeys, excludedRepositoryKeys);
                    } else {
                        // If the resolved repository key is not mapped to any environment, or if the repository is included in the environment
                        BundleCollectionUtils.replaceIfContains(repoKeys, repoKey, resolvedRepoKey);
                        BundleCollectionUtils.replaceIfContains(includedRepositoryKeys, repoKey, resolvedRepoKey);
                        BundleCollectionUtils.replaceIfContains(excludedRepositoryKeys, repoKey, resolvedRepoKey);
                    }
                }, () ->
                        // If the resolved repo key is absent, remove the original virtual repository
                        removeVirtualRepoKey(repoKey, repoKeys, includedRepositoryKeys, excludedRepositoryKeys)

                );
            });
        });
    }

    // A removed key is added to the excluded set, so it shows up in the response's excluded
    // repository keys.
    private static void removeVirtualRepoKey(@NonNull String repoKey,
            @NonNull List<String> repoKeys,
            @NonNull Set<String> includedRepositoryKeys,
            @NonNull Set<String> excludedRepositoryKeys) {
        // If the default deployment repository key is not found or is not mapped to the environment
        // Remove the original virtual repository
        repoKeys.remove(repoKey);
        includedRepositoryKeys.remove(repoKey);
        excludedRepositoryKeys.add(repoKey);
    }

    @Nullable
    private Set<String> normalizeRequestFilterValues(@NonNull PromotionCreateContext ctx,
            @Nullable Set<String> filterValues) {
        // For KEEP this always returns an empty set. Otherwise the input is returned as is, which
        // may be null.
        return ctx.getOperationType() == KEEP ? Set.of() : filterValues;
    }

    private void validateIncludedRepositoryKeys(@NonNull String stage, @NonNull Set<String> includedRepositoryKeys,
            @NonNull Map<String, List<String>> stageRepos)
            throws BundleBadRequestException {
        // An included key is accepted if it appears under any package type of the stage.
        var environmentRepoKeys = stageRepos.values().stream()
                .flatMap(Collection::stream)
                .collect(toSet());

        includedRepositoryKeys.forEach(repoKey -> {
            if (!environmentRepoKeys.contains(repoKey)) {
                throw buildBadRequestException("Invalid included repository key: %s; not assigned to stage: %s", repoKey,
                        stage);
            }
        });
    }

    @NonNull
    private Set<String> getAllIncludedRepositoryKeys(
            @NonNull Map<String, List<String>> stageRepos) {
        // The LinkedHashSet keeps stage order and collapses a key listed under several package
        // types.
        return stageRepos.values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Filters the environment repositories based on the provided included repository keys.
     * This method retains only the repository keys that are included in the provided set
     * and returns a map containing non-empty lists for each package type.
     *
     * @param stageRepos An original map of package types to their respective repository keys.
     * @param includedRepoKeys       A set of repository keys that should be included in the result.
     * @return A map of package types to filtered lists of repository keys, containing only entries
     * that are non-empty. The map will not include entries with empty lists.
     */

    @NonNull
    @VisibleForTesting
    Map<String, List<String>> filterEnvironmentRepositories(@NonNull Map<String, List<String>> stageRepos,
            @NonNull Set<String> includedRepoKeys) {
        // Builds a new map and does not change stageRepos. Package types with no kept key are left
        // out, so nothing included yields an empty map.
        var filteredEnvRepos = new HashMap<String, List<String>>();
        stageRepos.forEach((packageType, repoKeys) -> {
            var filteredRepoKeys = new LinkedList<String>();
            repoKeys.stream()
                    .filter(includedRepoKeys::contains)
                    .forEach(filteredRepoKeys::add);
            if (!filteredRepoKeys.isEmpty()) {
                filteredEnvRepos.put(packageType, filteredRepoKeys);
            }
        });
        return filteredEnvRepos;
    }

    /**
     * Persist a new promotion record and returns the value of id autogenerated for
     * the new record
     *
     * @param ctx         {@link PromotionCreateContext} contains all the release bundle context
     * @param createdBy   {@link String} indicates the username that sent the promote bundle request
     * @param environment {@link String} name of the environment to which the bundle is being promoted
     * @param request     {@link CreatePromotionRequest} contains all the request's client info
     * @return {@link long} autogenerated id for the new record
     */
    @VisibleForTesting
    long createPromotionRecord(@NonNull PromotionCreateContext ctx, @NonNull String createdBy,
            @NonNull String environment, @NonNull CreatePromotionRequest request) {
        var serviceId = bundlePlatformService.getServiceId();
        // The started event is published before the record insert is attempted.
        bundleEventPublisherService.publishPromotionStartedEvent(ctx, environment);
        // The STARTED record is inserted inside the retry helper, with an Xray status of
        // NOT_APPLICABLE and type ENVIRONMENT.
        return executeActionWithRetryWithDifferentCreationTime(ctx,
                environment,
                () -> promotionRecordService.createPromotionRecordTx(ctx,
                        request,
                        serviceId,
                        STARTED,
                        PromotionXrayRetrievalStatus.NOT_APPLICABLE,
                        createdBy,
                        PromotionType.ENVIRONMENT,
                        null));
    }

    /**
     * Create the promote bundle response
     *
     * @param ctx         {@link PromotionCreateContext} contains all the release bundle context
     * @param request     {@link CreatePromotionRequest} contains all the request's client info
     * @param sourceStage {@link String} the environment from which the bundle is being promoted
     * @return {@link CreatePromotionResponse} containing the promote bundle info to be returned to the client
     */

    @NonNull
    private CreatePromotionResponse buildCreatePromotionResponse(@NonNull PromotionCreateContext ctx, @NonNull CreatePromotionRequest request,
            @NonNull String sourceStage) {

        // environment and stage are both set from the resolved stage.
        return CreatePromotionResponse.builder()
                .repositoryKey(ctx.getRepositoryKey())
                .releaseBundleName(ctx.getReleaseBundleName())
                .releaseBundleVersion(ctx.getReleaseBundleVersion())
                .environment(request.getStage())
                .stage(request.getStage())
                .includedRepositoryKeys(request.getIncludedRepositoryKeys())
                .excludedRepositoryKeys(request.getExcludedRepositoryKeys())
                .created(ctx.formatCreatedDateTime())
                .createdMillis(ctx.getCreatedMillis())
                .artifactAdditionalProperties(request.getArtifactAdditionalProperties())
                .sourceEnvironment(sourceStage)
                .build();
    }

    @NonNull
    private String getSourceStage(@NonNull PromotionCreateContext ctx) {
        // The source stage is taken from the most recent promotion record, not from the request.
        return promotionRecordService.getPromotionLastRecord(ctx)
                .map(PromotionRecord::getStage)
                .orElse("");
    }

    @VisibleForTesting
    static void resolveCreatedMillisIfNeeded(@NonNull PromotionCreateContext ctx, @NonNull String targetStage) {
        var millisFromUser = ctx.getPromotionCreatedMillisFromUser();
        if (millisFromUser == null) {
            return; // nothing to do
        }

        log.info("User provided promotion_created_millis {} for promotion to {} of Release Bundle version {}", millisFromUser, targetStage, ctx.getNameAndVersion());

        // The accepted range is from CREATED_MILLIS_FROM_USER_MIN up to now + 60,000 ms inclusive.
        // Example: with now = 1,000,000, a value of 1,060,000 is accepted and 1,060,001 is
        // rejected.
        if (millisFromUser < CREATED_MILLIS_FROM_USER_MIN) {
            throw buildBadRequestException("Invalid promotion_created_millis: must be greater than or equal to %d", CREATED_MILLIS_FROM_USER_MIN);
        }
        if (millisFromUser > Instant.now().toEpochMilli() + 60_000L) { // max 1 min in the future
            throw buildBadRequestException("Invalid promotion_created_millis: must be less than or equal to the current time in UTC");
        }

        // Replaces the context's creation time. It is later returned in the response as
        // createdMillis.
        ctx.setCreatedMillis(millisFromUser);
    }

    @NonNull
    @VisibleForTesting
    CreatePromotionRequest resolvePromotionStageWithNewContext(@NonNull CreatePromotionRequest request) {
        // stage takes precedence over environment. The returned request always has a non-blank
        // stage, or this throws.
        var stage = resolvePromotionStage(request);
        return request.toBuilder().stage(stage).build();
    }


    @NonNull
    private String resolvePromotionStage(@NonNull CreatePromotionRequest request) {
        var stage = request.getStage();
        if (isNotBlank(stage)) {
            return stage;
        }
        var environment = request.getEnvironment();
        if (isNotBlank(environment)) {
            return environment;
        }

        throw buildBadRequestException("Parameter stage must be provided");
    }


    /**
     * Validate that no-op promotion complies with the rule. If the promotion operation type is not equal
     * to {@link PromotionOperationType#KEEP} then skip validation silently.
     * Validation conditions:
     *  - Only application versions can be promoted as no-op
     *  - The first promotion cannot be no-op if initial no-op promotion is forbidden by the system configuration
     *
     * @param ctx {@link PromotionCreateContext} based on the operation parameters
     * @throws BundleBadRequestException if no-op promotion doesn't abide by the rules
     */
    private void validateKeepPromotionRestrictions(@NonNull PromotionCreateContext ctx) {
        // Only KEEP is restricted. KEEP is allowed for AppTrust requests only. When the
        // configuration forbids an initial KEEP, the bundle must already have at least one
        // promotion record.
        if (ctx.getOperationType() != KEEP) { // allowed other operations
            return;
        }
        // Cannot be no-op promotion for non-app versions
        if (!ApplicationContextUtils.isAppTrustRequest()) {
            throw new BundleBadRequestException("Only application versions can be promoted as 'no-op'");
        }
        // Initial promotion via no-op is forbidden by configuration settings
        if (bundleSysConfigService.isInitialKeepPromotionForbidden()) {
            if (promotionRecordService.getPromotionRecords(ctx).isEmpty()) {
                throw new BundleBadRequestException("The first promotion cannot be 'no-op'");
            }
        }
    }
}
