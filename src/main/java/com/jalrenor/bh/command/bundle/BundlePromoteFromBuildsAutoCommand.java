/*
 * Turns a build promotion into an automatic Release Bundle creation and promotion. promote first
 * rejects dry runs, promotions with no target repository or without artifacts, and builds whose
 * name or number exceed bundle length limits. It then resolves a target environment from the
 * promotion status and the environments of the target repository, creating and assigning one when
 * needed. Next it reuses the bundle record matching the sanitized build name and number, or
 * creates a bundle from that single build. Last, it promotes that bundle version to the
 * environment, limited to the target repository, with synchronous calls under the "system" user
 * agent.
 */
package com.jalrenor.bh.command.bundle;

import com.google.common.annotations.VisibleForTesting;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.producer.model.BundleInputBuild;
import com.jalrenor.bh.command.bundle.create.BundleCreateBaseCommand;
import com.jalrenor.bh.command.promotion.BundleCreatePromotionCommand;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.context.request.promotion.PromotionCreateContext;
import com.jalrenor.bh.context.request.promotion.options.PromotionOperationType;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.model.bundle.BundleArtifactProperty;
import com.jalrenor.bh.model.enums.bundle.BundleOrigin;
import com.jalrenor.bh.resource.model.request.bundle.InnerSource;
import com.jalrenor.bh.resource.model.request.bundle.InternalCreateBundleRequest;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputBuildModel;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputBuildsModel;
import com.jalrenor.bh.resource.model.request.promotion.CreatePromotionRequest;
import com.jalrenor.bh.resource.model.response.bundle.CreateBundleResponse;
import com.jalrenor.bh.service.BundleAccessService;
import com.jalrenor.bh.service.BundleEnvironmentService;
import com.jalrenor.bh.service.dao.BundleRecordService;

import jakarta.annotation.Nullable;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.build.api.release.Promotion;

import static com.jalrenor.bh.context.request.promotion.options.PromotionOperationType.COPY;
import static com.jalrenor.bh.context.request.promotion.options.PromotionOperationType.MOVE;
import static com.jalrenor.bh.model.enums.type.BundleSourceType.BUILDS;
import static com.jalrenor.bh.util.BundleAuthUtils.getCurrentUsername;
import static com.jalrenor.bh.util.BundleProjectUtils.isDefaultProject;
import static com.jalrenor.bh.util.BundleProjectUtils.resolveBundleRepoAndProject;
import static com.jalrenor.bh.util.BundleSanitizationUtils.isInvalidBundleNameLength;
import static com.jalrenor.bh.util.BundleSanitizationUtils.isInvalidBundleVersionLength;
import static com.jalrenor.bh.util.BundleSanitizationUtils.sanitizeBuildName;
import static com.jalrenor.bh.util.BundleSanitizationUtils.sanitizeBuildVersion;
import static com.jalrenor.bh.util.BundleSanitizationUtils.sanitizeEnvironmentName;
import static org.apache.commons.lang3.StringUtils.isBlank;

@Slf4j
@RequiredArgsConstructor
public class BundlePromoteFromBuildsAutoCommand {
    /**
     * All collaborators are final and set by the Lombok-generated constructor; environment lookup,
     * creation and assignment all go through bundleEnvironmentService.
     */
    private final BundleCreatePromotionCommand createPromotionCommand;
    private final BundleRecordService bundleRecordService;
    private final BundleAccessService bundleAccessService;
    private final BundleEnvironmentService bundleEnvironmentService;
    private final BundleCreateBaseCommand bundleCreateBaseCommand;

    /**
     * Returns without action when a pre-check fails or no environment can be resolved;
     * BundleException from bundle creation propagates to the caller before any promotion is
     * attempted.
     */
    public void promote(@NonNull BundleInputBuild build, @NonNull Promotion promotion)
            throws BundleException {
        // Check whether the Release Bundle creation/promotion should be processed automatically.
        if (!isAutoPromotionEnabled(promotion, build.getBuildName(), build.getBuildNumber())) {
            return;
        }
        log.info("Automatic Release Bundle creation/promotion from the build: {}, promotion status: {}, target repo: {}",
                build, promotion.getStatus(), promotion.getTargetRepo());
        // The environment is resolved before any bundle is created, so an unusable status leaves
        // no bundle behind; the environment may already be created and assigned, though, if a
        // later step throws.
        Optional<String> environmentOpt = allocateTargetEnvironment(build, promotion);
        if (environmentOpt.isEmpty()) {
            return;
        }
        // Prepare Release Bundle creation parameters and context.
        String safeBuildName = sanitizeBuildName(build.getBuildName());
        String safeBuildNumber = sanitizeBuildVersion(build.getBuildNumber());
        BundleVersionCreateContext ctx = buildCreationContext(build, safeBuildName, safeBuildNumber);
        // Create the Release Bundle, or reuse an existing one.
        CreateBundleResponse response = createReleaseBundle(ctx, build, promotion);
        // Promote the Release Bundle.
        String createdBy = getCurrentUsername();
        environmentOpt.ifPresent(environment -> {
            PromotionCreateContext ctxPromotion = buildPromotionContext(response, promotion);
            CreatePromotionRequest request = buildCreatePromotionRequest(environment, promotion);
            createPromotionCommand.create(ctxPromotion, request, createdBy, null);
        });
    }

    @NonNull
    private CreateBundleResponse createReleaseBundle(
            @NonNull BundleVersionCreateContext ctx,
            @NonNull BundleInputBuild build,
            @NonNull Promotion promotion)
            throws BundleException {
        // Called on ctx for its effect before the lookup, so the record lookup and any creation
        // both see the repository and project it sets on the context.
        resolveBundleRepoAndProject(ctx);
        Optional<BundleRecord> recordOpt = bundleRecordService.getBundleRecordOptional(ctx);
        // With no record for this name and version, a new bundle is created from the build.
        if (recordOpt.isEmpty()) {
            return bundleCreateBaseCommand.create(ctx, buildCreateBundleRequest(build, promotion));
        }
        // An existing record is reused, so promoting the same build number again promotes the same
        // bundle version rather than creating another.
        BundleRecord record = recordOpt.get();
        return CreateBundleResponse.builder()
                .releaseBundleName(record.getBundleName())
                .releaseBundleVersion(record.getBundleVersion())
                .repositoryKey(record.getBundleRepo())
                .build();
    }

    /**
     * A non-blank status maps to an environment name, prefixed with the project key outside the
     * default project. For example, if the status sanitizes to "qa" in project "mobile", the name
     * is "mobile-qa". Only when that name is not already assigned to the repository is it
     * validated, created if unknown, and assigned. A blank status instead picks an already
     * assigned environment.
     */
    @NonNull
    @VisibleForTesting
    Optional<String> allocateTargetEnvironment(@NonNull BundleInputBuild build, @NonNull Promotion promotion) {
        String targetRepo = promotion.getTargetRepo();
        String projectKey = bundleAccessService.getProjectKeyByRepoKey(targetRepo);
        Set<String> environments = bundleEnvironmentService.getEnvironmentsByRepo(targetRepo, projectKey);

        // A blank status falls back to an environment already assigned to the target repository.
        String status = promotion.getStatus();
        if (isBlank(status)) {
            return getEnvironmentForBlankStatus(environments, build, targetRepo);
        }
        String environment = sanitizeEnvironmentName(status);
        // The "projectKey-" prefix counts toward the 32-character limit checked later.
        if (!isDefaultProject(projectKey)) {
            environment = projectKey + "-" + environment;
        }
        // Already assigned names are returned without validation, so they bypass the letter and
        // length rules.
        if (environments.contains(environment)) {
            return Optional.of(environment);
        }
        if (isInvalidEnvironmentName(environment, build, status)) {
            return Optional.empty();
        }
        // Creation is skipped when the name exists anywhere, for example under another repository;
        // the name is then only assigned here.
        List<String> allEnvironments = bundleEnvironmentService.getAllEnvironments();
        if (!allEnvironments.contains(environment)) {
            bundleEnvironmentService.createEnvironment(projectKey, environment);
        }
        // The copy keeps the current assignments in order and appends the new one, since the whole
        // set is passed to assignEnvironmentsToRepo.
        Set<String> newEnvironments = new LinkedHashSet<>(environments);
        newEnvironments.add(environment);
        bundleEnvironmentService.assignEnvironmentsToRepo(projectKey, targetRepo, newEnvironments);
        return Optional.of(environment);
    }

    /**
     * Checks run in order and the first failing one logs and returns false; dry-run and
     * missing-repo skips log at debug level, length-limit skips at warn level.
     */
    private boolean isAutoPromotionEnabled(
            @NonNull Promotion promotion,
            @NonNull String buildName,
            @NonNull String buildNumber) {
        if (promotion.isDryRun()) {
            log.debug("Skip automatic RB promotion from the build due to the dry run mode");
            return false;
        }
        if (isBlank(promotion.getTargetRepo())) {
            log.debug("Skip automatic RB promotion from the build due to the missing targetRepo");
            return false;
        }
        if (!promotion.isArtifacts()) {
            log.debug("Skip automatic RB promotion from the build due to the artifacts: false");
            return false;
        }
        if (isInvalidBundleNameLength(buildName)) {
            log.warn("Skip automatic RB promotion from the build due to name limit, build name: {}", buildName);
            return false;
        }
        if (isInvalidBundleVersionLength(buildNumber)) {
            log.warn("Skip automatic RB promotion from the build due to version limit, build number: {}", buildNumber);
            return false;
        }
        return true;
    }

    /**
     * Rejects names that cannot serve as environments: "1qa" fails the first-letter rule, and any
     * name over 32 characters fails the length rule.
     */
    private boolean isInvalidEnvironmentName(
            @NonNull String environment,
            @Nullable BundleInputBuild build,
            @Nullable String status) {
        if (!Character.isLetter(environment.charAt(0))) {
            log.info("Skip automatic Release Bundle creation/promotion from the build: {} due to unacceptable status: {}, which cannot be transformed to environment",
                    build, status);
            return true;
        }
        if (environment.length() > 32) {
            log.info("Skip automatic Release Bundle creation/promotion from the build: {} due to status -> environment name length limit: {}",
                    build, environment);
            return true;
        }
        return false;
    }

    /**
     * With no environments assigned to the repository the promotion is skipped. Otherwise the
     * first element returned by the set's iterator is used, so the choice follows the iteration
     * order of the set from getEnvironmentsByRepo.
     */
    @NonNull
    private Optional<String> getEnvironmentForBlankStatus(
            @NonNull Set<String> environments,
            @Nullable BundleInputBuild build,
            @Nullable String targetRepo) {
        if (environments.isEmpty()) {
            log.info("Skip automatic Release Bundle creation/promotion from the build: {} due to unassigned environment for repo: {}, and an empty status",
                    build, targetRepo);
            return Optional.empty();
        }
        String environment = environments.iterator().next();
        log.debug("Selected an existing environment: {} of repo: {} for Release Bundle creation/promotion from the build: {}",
                environment, targetRepo, build);
        return Optional.of(environment);
    }

    /**
     * Wraps the one build in a single BUILDS source and marks the request origin as RLM.
     */
    @NonNull
    private static InternalCreateBundleRequest buildCreateBundleRequest(
            @NonNull BundleInputBuild build,
            @NonNull Promotion promotion) {
        BundleInputBuildModel bundleInputBuildModel = createBundleInputBuildModel(build, promotion);
        BundleInputBuildsModel bundleInputBuildsModel = BundleInputBuildsModel.builder()
                .builds(List.of(bundleInputBuildModel))
                .build();
        InnerSource<BundleInputBuildsModel> innerSource = new InnerSource<>(bundleInputBuildsModel, BUILDS, true);
        return InternalCreateBundleRequest.builder()
                .sources(List.of(innerSource))
                .origin(BundleOrigin.RLM)
                .build();
    }

    /**
     * Uses the raw build name and number, not the sanitized ones, so the source points at the
     * build as recorded; dependencies are included when the promotion includes them.
     */
    @NonNull
    private static BundleInputBuildModel createBundleInputBuildModel(
            @NonNull BundleInputBuild build,
            @NonNull Promotion promotion) {
        return BundleInputBuildModel.builder()
                .buildName(build.getBuildName())
                .buildNumber(build.getBuildNumber())
                .buildStarted(build.getBuildStarted())
                .buildRepository(build.getBuildRepo())
                .includeDependencies(promotion.isDependencies())
                .build();
    }

    /**
     * Promotion is limited to the target repository, and the promotion properties are converted
     * into artifact properties applied during promotion.
     */
    @NonNull
    private static CreatePromotionRequest buildCreatePromotionRequest(
            @NonNull String environment,
            @NonNull Promotion promotion) {
        List<BundleArtifactProperty> artifactAdditionalProperties = BundleArtifactProperty.from(promotion.getProperties());
        return CreatePromotionRequest.builder()
                .includedRepositoryKeys(Set.of(promotion.getTargetRepo()))
                .environment(environment)
                .artifactAdditionalProperties(artifactAdditionalProperties)
                .build();
    }

    /**
     * The project key comes from the build and may be changed by resolveBundleRepoAndProject
     * before the record lookup.
     */
    @NonNull
    private static BundleVersionCreateContext buildCreationContext(
            @NonNull BundleInputBuild build,
            @NonNull String buildName,
            @NonNull String buildNumber) {
        return BundleVersionCreateContext.builder()
                .projectKey(build.getProjectKey())
                .releaseBundleName(buildName)
                .releaseBundleVersion(buildNumber)
                .userAgent("system")
                .async(false)
                .build();
    }

    /**
     * Repository, name and version come from the create-or-reuse response; a copying promotion
     * maps to COPY and anything else to MOVE, passed by enum name.
     */
    @NonNull
    private static PromotionCreateContext buildPromotionContext(
            @NonNull CreateBundleResponse response,
            @NonNull Promotion promotion) {
        PromotionOperationType operationType = promotion.isCopy() ? COPY : MOVE;
        return PromotionCreateContext.builder()
                .repositoryKey(response.getRepositoryKey())
                .releaseBundleName(response.getReleaseBundleName())
                .releaseBundleVersion(response.getReleaseBundleVersion())
                .operationType(operationType.name())
                .userAgent("system")
                .mutable(true)
                .async(false)
                .build();
    }
}
