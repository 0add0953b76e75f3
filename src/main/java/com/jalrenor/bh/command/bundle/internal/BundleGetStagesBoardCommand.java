/*
 * Builds a stages board for one release bundle that shows which lifecycle stage each of its
 * versions sits on. get resolves the repository and project, checks read permission, loads
 * versions with their creation, promotion, pre-promotion, rollback and integration audits, and
 * places each version on a stage derived from those audits. It then turns every stage into a
 * summary and adds a total version count. All steps share one insertion-ordered map from stage to
 * versions, seeded with an "Unassigned" stage followed by the environment's stages; that map must
 * be filled before summaries are built.
 */
package com.jalrenor.bh.command.bundle.internal;

import com.google.common.annotations.VisibleForTesting;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.context.request.bundle.base.ProjectRepositoryBaseContext;
import com.jalrenor.bh.context.request.bundle.internal.BundleStagesBoardGetContext;
import com.jalrenor.bh.context.request.bundle.options.BundleSortDirectionOption;
import com.jalrenor.bh.context.request.bundle.options.BundleSortOption;
import com.jalrenor.bh.context.request.promotion.options.PromotionOperationType;
import com.jalrenor.bh.dao.record.AuditRecord;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.http.model.response.lifecycle.LifecycleStage;
import com.jalrenor.bh.model.audit.AuditSubjectKey;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.status.ReleaseStatus;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;
import com.jalrenor.bh.model.environment.BundleAuditEvent;
import com.jalrenor.bh.model.environment.BundleVersionOnStage;
import com.jalrenor.bh.resource.model.response.audit.formatter.BundleAuditSummaryFormatter;
import com.jalrenor.bh.resource.model.response.bundle.element.BundleStageSummary;
import com.jalrenor.bh.resource.model.response.bundle.internal.GetStagesBoardResponse;
import com.jalrenor.bh.service.BundleAccessService;
import com.jalrenor.bh.service.BundleEnvironmentService;
import com.jalrenor.bh.service.BundlePromotionAuditService;
import com.jalrenor.bh.service.BundleSysConfigService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.util.BundleAuditUtils;
import com.jalrenor.bh.util.BundleDateTimeUtils;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.jfrog.access.client.project.ProjectSlimEntity;

/**
 * Lombok generates a constructor taking every final field below, in declaration order.
 */
@RequiredArgsConstructor
public class BundleGetStagesBoardCommand {

    private final BundleAccessService accessService;
    private final BundleRecordService bundleRecordService;
    private final BundleSysConfigService sysConfigService;
    private final BundleEnvironmentService environmentService;
    private final BundlePromotionAuditService promotionAuditService;
    private final BundlePermissionValidatorFactory permissionValidator;

    @NonNull
    public GetStagesBoardResponse get(@NonNull BundleStagesBoardGetContext ctx) {
        // Resolution runs first so the permission check and every later lookup see the resolved
        // repository and project keys.
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);
        permissionValidator.get().validateBundleReadPermitted(ctx);
        Map<BundleRecord, List<AuditRecord>> bundlesToAudits = getBundleWithAudits(ctx);
        Map<LifecycleStage, List<BundleVersionOnStage>> stagesToBundles = addBundlesOnStages(ctx, bundlesToAudits);
        List<BundleStageSummary> stageSummaries = buildStageSummaries(ctx, stagesToBundles);
        // The total comes from a separate count query, so it can exceed the number of versions on
        // the board, which is capped by the dashboard limit.
        int total = bundleRecordService.getBundleVersionsCount(ctx);

        return GetStagesBoardResponse.builder().environments(stageSummaries).total(total).build();
    }

    @NonNull
    private Map<BundleRecord, List<AuditRecord>> getBundleWithAudits(@NonNull BundleStagesBoardGetContext ctx) {
        // Newest-created bundles come first and the offset is 0, so the board only ever holds the
        // first limit bundles.
        String orderBy = BundleSortOption.BUNDLE_CREATED + " " + BundleSortDirectionOption.DESC;
        long limit = sysConfigService.getReleaseBundleDashboardLimit();
        return promotionAuditService.getBundlesWithAudits(ctx, Set.of(
            AuditSubjectType.CREATION,
            AuditSubjectType.PROMOTION,
            AuditSubjectType.PRE_PROMOTION,
            AuditSubjectType.PROMOTION_ROLLBACK,
            AuditSubjectType.INTEGRATION
        ), orderBy, 0L, limit);
    }

    @NonNull
    private Map<LifecycleStage, List<BundleVersionOnStage>> addBundlesOnStages(
        @NonNull BundleStagesBoardGetContext ctx,
        @NonNull Map<BundleRecord, List<AuditRecord>> bundlesToAudits) {

        Map<LifecycleStage, List<BundleVersionOnStage>> stagesToBundles = initStagesBoard(ctx);
        String releaseStage = environmentService.getReleaseStageName(ctx.getProjectKey());

        // Each bundle is placed independently; a bundle whose audits yield no operation audit
        // throws not-found and fails the whole request.
        bundlesToAudits.forEach((bundle, audits) -> addBundleOnStage(ctx, bundle, audits, releaseStage, stagesToBundles));

        // The unassigned stage is seeded in initStagesBoard, so this lookup always finds a list to
        // test.
        removeEmptyUnassignedStage(stagesToBundles); // Drop the unassigned stage when no bundle landed on it

        return stagesToBundles;
    }

    private void addBundleOnStage(
            @NonNull BundleStagesBoardGetContext ctx,
            @NonNull BundleRecord bundle,
            @NonNull List<AuditRecord> audits,
            @NonNull String releaseStage,
            @NonNull Map<LifecycleStage, List<BundleVersionOnStage>> stagesToBundles) {

        // Audits are grouped per subject key and reduced to the latest one per key; the operation
        // audit and the stage audit are both picked from that reduced list.
        Map<AuditSubjectKey, List<AuditRecord>> auditsBySubjectKey = BundlePromotionAuditService.groupAuditsBySubjectKey(audits);
        List<AuditRecord> latestAudits = BundlePromotionAuditService.reduceToLatestAudits(auditsBySubjectKey);
        AuditRecord latestAudit = getLatestOperationAudit(latestAudits);
        // Only STARTED or COMPLETED audits count for the stage, and the result may be null when no
        // such audit exists.
        AuditRecord latestStageAudit = BundlePromotionAuditService
                .getLatestStageAudit(latestAudits, auditsBySubjectKey, EventStatus.STARTED, EventStatus.COMPLETED)
                .orElse(null);

        String currentStage = BundleAuditUtils.getPromotionStage(latestStageAudit);
        // The full audit list is searched here, not the reduced one, so older promotions can
        // supply the previous stage.
        String previousStage = getPreviousPromotionStage(audits, currentStage);
        PromotionOperationType operationType = BundleAuditUtils.getPromotionOperationType(latestStageAudit);

        // Override operation type and previous stage when the rollback is newer than the latest operation
        AuditRecord latestRollbackAudit = getRollbackAuditIfLatest(audits).orElse(null);
        // The comparison is strict: a rollback created at 2000 after an operation at 1500
        // overrides, but equal timestamps keep the promotion's values.
        if (Objects.nonNull(latestRollbackAudit) && latestRollbackAudit.getCreated() > latestAudit.getCreated()) {
            operationType = BundleAuditUtils.getPromotionOperationType(latestRollbackAudit);
            previousStage = BundleAuditUtils.getRollbackSource(latestRollbackAudit);
        }

        List<Map<String, Object>> integrations = getIntegrationContexts(latestAudits);
        ReleaseStatus releaseStatus = BundlePromotionAuditService.getReleaseStatus(releaseStage, latestStageAudit);

        BundleAuditEvent latestEvent = buildLatestAuditEvent(latestAudit, latestAudits, releaseStage, latestRollbackAudit);
        // The stage audit's time is preferred, so the shown date is when the bundle reached its
        // stage rather than its newest operation.
        long eventCreatedMillis = Objects.nonNull(latestStageAudit) ? latestStageAudit.getCreated() : latestAudit.getCreated();

        BundleVersionOnStage bundleOnStage = BundleVersionOnStage.builder()
                .repositoryKey(ctx.getRepositoryKey())
                .releaseBundleName(ctx.getReleaseBundleName())
                .releaseBundleVersion(bundle.getBundleVersion())
                .releaseBundleStatus(bundle.getStatus())
                .created(BundleDateTimeUtils.formatIsoDateTime(eventCreatedMillis))
                .previousPromotionEnvironment(previousStage)
                .releaseStatus(releaseStatus)
                .operationType(operationType)
                .integrations(integrations)
                .latestEvent(latestEvent)
                .tag(bundle.getTag())
                .draft(bundle.isDraft())
                .build();

        // A blank stage becomes "Unassigned"; a non-blank name not found on the board also falls
        // back to the unassigned stage in getLifecycleStage.
        currentStage = StringUtils.isBlank(currentStage) ? "Unassigned" : currentStage;
        LifecycleStage lifecycleStage = getLifecycleStage(currentStage, stagesToBundles.keySet());
        stagesToBundles.computeIfAbsent(lifecycleStage, stage -> new LinkedList<>())
                .add(bundleOnStage);
    }

    @NonNull
    private Optional<AuditRecord> getRollbackAuditIfLatest(@NonNull List<AuditRecord> audits) {
        // Audits are scanned in list order, skipping non-completed ones; the first completed
        // rollback or promotion decides. For example, [completed PROMOTION, completed
        // PROMOTION_ROLLBACK] yields empty because the promotion is met first.
        for (AuditRecord audit : audits) {
            if (audit.getEventStatus() != EventStatus.COMPLETED) {
                continue;
            }

            if (audit.getSubjectType() == AuditSubjectType.PROMOTION_ROLLBACK) {
                return Optional.of(audit);
            }

            if (audit.getSubjectType() == AuditSubjectType.PROMOTION) {
                return Optional.empty();
            }
        }

        return Optional.empty();
    }

    @VisibleForTesting
    static AuditRecord getLatestOperationAudit(@NonNull List<AuditRecord> latestAudits) {
        // The result depends on the order of latestAudits; if every audit is MOVED or
        // PRE_PROMOTION, a not-found exception is thrown.
        return latestAudits
                .stream()
                .filter(audit -> audit.getEventStatus() != EventStatus.MOVED)
                .filter(audit -> audit.getSubjectType() != AuditSubjectType.PRE_PROMOTION)
                .findFirst()
                .orElseThrow(() -> BundleExceptionFactory.buildNotFoundException("Unable to find latest operation audit"));
    }

    @NonNull
    private LifecycleStage getLifecycleStage(@NonNull String stage, @NonNull Set<LifecycleStage> lifecycleStages) {
        // Matching uses the name only and ignores scope, so the first board stage with that name
        // wins.
        return lifecycleStages
                .stream()
                .filter(stageName -> stageName.name().equals(stage))
                .findFirst()
                .orElseGet(this::buildUnassignedStage);
    }

    @NonNull
    private String getPreviousPromotionStage(@NonNull List<AuditRecord> audits, @NonNull String currentStage) {
        // Returns the first completed, non-pre-promotion stage in list order that differs from the
        // current stage, or "" when none exists, e.g. when the bundle was only ever on one stage.
        return audits
                .stream()
                .filter(audit -> audit.getEventStatus() == EventStatus.COMPLETED)
                .filter(audit -> audit.getSubjectType() != AuditSubjectType.PRE_PROMOTION)
                .map(BundleAuditUtils::getPromotionStage)
                .filter(StringUtils::isNotBlank)
                .filter(stage -> !stage.equals(currentStage))
                .findFirst()
                .orElse("");
    }

    @NonNull
    private Map<LifecycleStage, List<BundleVersionOnStage>> initStagesBoard(@NonNull ProjectRepositoryBaseContext ctx) {
        // Insertion order is kept, so summaries list Unassigned first and then stages in the order
        // the environment service returns them.
        Map<LifecycleStage, List<BundleVersionOnStage>> stagesToBundles = new LinkedHashMap<>();

        // Unassigned stage for bundles without any promotion
        stagesToBundles.put(buildUnassignedStage(), new LinkedList<>());

        environmentService
                .getAllStages(ctx)
                .forEach(stage -> stagesToBundles.put(stage, new LinkedList<>()));

        return stagesToBundles;
    }

    private void removeEmptyUnassignedStage(@NonNull Map<LifecycleStage, List<BundleVersionOnStage>> stagesToBundles) {
        LifecycleStage unassignedStage = buildUnassignedStage();
        // This lookup and removal use a freshly built instance as the key, so they work only if
        // LifecycleStage compares by value.
        if (stagesToBundles.get(unassignedStage).isEmpty()) {
            stagesToBundles.remove(unassignedStage);
        }
    }

    @NonNull
    private List<Map<String, Object>> getIntegrationContexts(@NonNull List<AuditRecord> latestAudits) {
        // Integration contexts are kept in latestAudits order; toList returns an unmodifiable
        // list.
        return latestAudits
                .stream()
                .filter(audit -> audit.getSubjectType() == AuditSubjectType.INTEGRATION)
                .map(AuditRecord::getContext)
                .toList();
    }

    @NonNull
    private LifecycleStage buildUnassignedStage() {
        // The "global" scope keeps buildStageSummary from stripping a project prefix or attaching
        // a project name to this stage.
        return new LifecycleStage("Unassigned", "global");
    }

    @NonNull
    private List<BundleStageSummary> buildStageSummaries(
            @NonNull BundleStagesBoardGetContext ctx,
            @NonNull Map<LifecycleStage, List<BundleVersionOnStage>> stagesToBundles) {

        var summaries = new ArrayList<BundleStageSummary>(stagesToBundles.size());
        // A missing project becomes null, which leaves every stage label as its raw name.
        var slimProject = accessService.getProjectSlimEntity(ctx).orElse(null);
        stagesToBundles.forEach((stage, versions) -> summaries.add(buildStageSummary(stage, versions, slimProject)));

        return summaries;
    }

    @NonNull
    private BundleStageSummary buildStageSummary(
            @NonNull LifecycleStage stage,
            @NonNull List<BundleVersionOnStage> versionSummaries,
            @Nullable ProjectSlimEntity slimProject) {

        String projectName = null;
        String stageDisplayName = stage.name();
        // Only project-scoped stages are renamed: with project key "abc", stage "abc-dev" displays
        // as "dev" and carries the project's name, while the label keeps "abc-dev".
        if (Objects.nonNull(slimProject) && "project".equals(stage.scope())) {
            projectName = slimProject.getName();
            stageDisplayName = RegExUtils.removeFirst(stage.name(), slimProject.getProjectKey() + "-");
        }

        return BundleStageSummary.builder()
                .versions(versionSummaries)
                .stageDisplayName(stageDisplayName)
                .projectName(projectName)
                .label(stage.name())
                .build();
    }

    /**
     * The result comes from one of three sources, checked in order: a rollback-overridden event, a
     * pre-promotion-enriched event, or an event rebuilt from the latest operation audit.
     */
    @NonNull
    @VisibleForTesting
    static BundleAuditEvent buildLatestAuditEvent(@NonNull AuditRecord latestAudit,
                                                  @NonNull List<AuditRecord> latestAudits,
                                                  @NonNull String releaseStage,
                                                  @Nullable AuditRecord latestRollbackAudit) {
        // Build the event with PRE_PROMOTION data if present
        BundleAuditEvent latestEvent = BundleAuditUtils.buildLatestAuditEventWithPrePromotionData(latestAudits, releaseStage);

        // Apply rollback override when a rollback audit exists
        BundleAuditEvent eventAfterRollback = Objects.isNull(latestRollbackAudit) ? latestEvent :
            BundleAuditUtils.applyRollbackOverrideIfNeeded(latestEvent, latestRollbackAudit);

        // This is an identity check: a different instance is taken to mean the rollback override
        // changed the event, and that event wins.
        if (eventAfterRollback != latestEvent) {
            return eventAfterRollback;
        }

        Map<String, Object> auditContext = latestEvent.getContext();
        // The pre-promotion event is kept only when its context carries pre_promotion_status;
        // otherwise the event is rebuilt from the latest operation audit.
        if (Objects.nonNull(auditContext) && auditContext.containsKey("pre_promotion_status")) {
            return latestEvent;
        }

        return buildLatestAuditEvent(latestAudit, releaseStage);
    }

    @NonNull
    static BundleAuditEvent buildLatestAuditEvent(@NonNull AuditRecord latestAudit, @NonNull String releaseStage) {
        EventStatus status = latestAudit.getEventStatus();
        return BundleAuditEvent.builder()
                .message(status == EventStatus.COMPLETED ? null : BundleAuditSummaryFormatter.formatSummary(latestAudit, releaseStage))
                .created(BundleDateTimeUtils.formatIsoDateTime(latestAudit.getCreated()))
                .context(latestAudit.getContext())
                .status(status)
                .build();
    }
}
