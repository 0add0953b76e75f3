/*
 * Builds the kanban board response for one release bundle: its non-deleted, non-federated version
 * audit records are grouped by version, and each version's records are collapsed to one record per
 * audit subject (subject type plus reference). From those, the code chooses a latest event, a
 * latest started-or-completed event, a status message and a target environment. Each version is
 * appended to the lifecycle stage whose name matches that environment, or to an "Unassigned"
 * stage, in a map seeded with Unassigned first and then the environment service's stages. The map
 * becomes per-stage summaries in the same order; the only shared state is the injected services,
 * and each request builds its own maps.
 */
package com.jalrenor.bh.service.ui;

import com.google.common.annotations.VisibleForTesting;
import com.jalrenor.bh.acl.error.BundleInternalServerException;
import com.jalrenor.bh.acl.error.BundleNotImplementedException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.context.request.bundle.base.ProjectRepositoryBaseContext;
import com.jalrenor.bh.context.request.bundle.internal.BundleVersionsPromotionsGetContext;
import com.jalrenor.bh.context.request.promotion.options.PromotionOperationType;
import com.jalrenor.bh.dao.record.AuditRecord;
import com.jalrenor.bh.dao.record.bundle.BundleVersionAuditRecord;
import com.jalrenor.bh.dao.record.json.audit.AuditPromotionContext;
import com.jalrenor.bh.http.model.response.lifecycle.LifecycleStage;
import com.jalrenor.bh.model.audit.AuditSubjectKey;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.status.ReleaseStatus;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;
import com.jalrenor.bh.model.enums.type.PromotionAuthorizationType;
import com.jalrenor.bh.model.environment.BundleAuditEvent;
import com.jalrenor.bh.model.environment.BundleVersionEnvironment;
import com.jalrenor.bh.model.environment.BundleVersionOnStage;
import com.jalrenor.bh.resource.model.response.audit.formatter.BundleAuditSummaryFormatter;
import com.jalrenor.bh.resource.model.response.bundle.element.BundleStageSummary;
import com.jalrenor.bh.resource.model.response.bundle.internal.GetBundleVersionsEnvironmentsResponse;
import com.jalrenor.bh.service.BundleAccessService;
import com.jalrenor.bh.service.BundleEnvironmentService;
import com.jalrenor.bh.service.BundleFederationService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.util.BundleAuditUtils;
import com.jalrenor.bh.util.BundleDateTimeUtils;
import com.jalrenor.bh.util.BundleJsonUtils;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.util.BundleReleaseStatusUtils;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.jfrog.access.client.project.ProjectSlimEntity;

/**
 * Holds no per-request state: every call to getKanbanView builds fresh maps and lists, and the
 * Lombok constructor takes the three services below.
 */
@Slf4j
@AllArgsConstructor
public class BundleKanbanService {

    /**
     * Source of the audit records, the bundle names used for the existence check, and the total
     * version count.
     */
    private final BundleRecordService bundleRecordService;
    /**
     * Used only to resolve the project entity for non-default projects.
     */
    private final BundleAccessService bundleAccessService;
    /**
     * Supplies the board's lifecycle stages and the project's release stage name used in messages
     * and release status.
     */
    private final BundleEnvironmentService bundleEnvironmentService;

    @NonNull
    public GetBundleVersionsEnvironmentsResponse getKanbanView(@NonNull BundleVersionsPromotionsGetContext ctx) {
        // Check if the release bundle exists in the repo
        validateReleaseBundleNameExists(ctx);

        // Validation runs first, so an unknown bundle name fails with a not-found error before any
        // records are read.
        List<BundleVersionAuditRecord> versions = bundleRecordService.getNonDeletedBundleVersionAuditRecords(ctx);
        versions = filterFederationSubjectReference(versions);
        // LinkedHashMap keeps versions in the order their first record appears in the query
        // result; versions are later appended to stage lists in this order, so it is also their
        // order inside each column.
        Map<String, List<BundleVersionAuditRecord>> versionEvents = versions.stream()
                .collect(Collectors.groupingBy(BundleVersionAuditRecord::getBundleVersion, LinkedHashMap::new, Collectors.toList()));
        Map<LifecycleStage, List<BundleVersionEnvironment>> versionsByStage = buildVersionsByStage(ctx, versionEvents);
        // Remove "Unassigned" stage if it is empty
        removeUnassignedStageIfEmpty(versionsByStage);

        // Counted by a separate query rather than from the filtered list, so it need not equal the
        // number of versions shown on the board.
        int totalVersionsCount = bundleRecordService.getBundleVersionsCount(ctx.toBundleStagesBoardGetContext());
        // Stays null for the default project, in which case no stage gets a project name or a
        // shortened display name.
        ProjectSlimEntity slimProject = getSlimProject(ctx).orElse(null);
        List<BundleStageSummary> environments = mapBundleVersionsEnvToSummary(versionsByStage, slimProject);

        return GetBundleVersionsEnvironmentsResponse.builder()
                .environments(environments)
                .total(totalVersionsCount)
                .build();
    }

    @NonNull
    private static List<BundleVersionAuditRecord> filterFederationSubjectReference(
            @NonNull List<BundleVersionAuditRecord> versions) {
        // Drops records whose subject reference the federation service recognises as federated,
        // before grouping, so such records never take part in choosing a version's latest event or
        // stage.
        return versions.stream()
                .filter(version -> !BundleFederationService.isFederatedSubjectReference(version.getSubjectReference())).toList();
    }

    private void removeUnassignedStageIfEmpty(
            @NonNull Map<LifecycleStage, List<BundleVersionEnvironment>> versionsByStage) {
        LifecycleStage unassignedStage = buildUnassignedStage();
        // Relies on initStagesForDashboard having put the Unassigned key and on LifecycleStage
        // comparing equal by value, since a new instance is used for the lookup; without the key,
        // get returns null and isEmpty throws.
        if (versionsByStage.get(unassignedStage).isEmpty()) {
            versionsByStage.remove(unassignedStage);
        }
    }

    /*
    For each version, the records are grouped by subject and reduced to the latest record per subject
      before the version is placed into its stage.
     */
    @NonNull
    private Map<LifecycleStage, List<BundleVersionEnvironment>> buildVersionsByStage(
            @NonNull BundleVersionsPromotionsGetContext ctx,
            @NonNull Map<String, List<BundleVersionAuditRecord>> groupedVersions) {
        // Starts with every known stage present, so empty stages still appear as columns in the
        // response.
        Map<LifecycleStage, List<BundleVersionEnvironment>> versionsByStage = initStagesForDashboard(ctx);
        String releaseStageName = bundleEnvironmentService.getReleaseStageName(ctx.getProjectKey());
        for (var entry : groupedVersions.entrySet()) {
            List<BundleVersionAuditRecord> versionRecords = entry.getValue();
            // Keyed by subject type plus subject reference, so for example a creation and each
            // separate promotion form their own groups.
            Map<AuditSubjectKey, List<BundleVersionAuditRecord>> auditRecordMap = getAuditSubjectKeyListMap(versionRecords);
            List<BundleVersionAuditRecord> flatRecords = flattenToLatest(auditRecordMap);
            // Throws if every flattened record is MOVED, which fails the whole board request
            // rather than skipping this version.
            BundleVersionAuditRecord latestAuditEventRecord = getLatestNonMovedRecord(flatRecords);
            BundleAuditEvent latestEvent = buildLatestAuditEvent(latestAuditEventRecord, flatRecords, releaseStageName);
            BundleAuditEvent latestStartedOrCompletedEvent =
                    getLatestStartedOrCompletedAuditEvent(flatRecords, auditRecordMap).orElse(null);

            // Takes the raw, unflattened records, because it must see every completed promotion
            // and not only one record per subject.
            String prevEnvironment = getPreviousPromotionSuccessEnvironment(versionRecords, latestStartedOrCompletedEvent);
            String operationType = getCurrentPromotionOperationType(latestStartedOrCompletedEvent);

            // The tag comes from the latest non-moved record; the bundle status comes from the
            // version's CREATION record instead.
            String releaseBundleTag = latestAuditEventRecord.getTag();
            String releaseBundleStatus = getReleaseBundleStatus(versionRecords);
            String currentEnvironment = getCurrentEnvironment(latestStartedOrCompletedEvent);
            // Uses the environment of the latest started-or-completed event, which can differ from
            // the column chosen in populateReleaseBundleStages when the latest event failed.
            ReleaseStatus releaseStatus = calculateVersionType(releaseStageName, latestStartedOrCompletedEvent, currentEnvironment);

            BundleVersionEnvironment version = buildBundleVersionEnvironment(ctx.getRepositoryKey(), ctx.getReleaseBundleName(),
                    latestAuditEventRecord.getBundleVersion(), releaseBundleStatus, latestEvent, latestStartedOrCompletedEvent,
                    prevEnvironment, operationType, releaseBundleTag, releaseStatus.name());
            populateReleaseBundleStages(latestStartedOrCompletedEvent, version, versionsByStage);
        }
        return versionsByStage;
    }

    /**
     * This method builds the latest audit event for a bundle version.
     */
    @NonNull
    @VisibleForTesting
    static BundleAuditEvent buildLatestAuditEvent(
            @NonNull BundleVersionAuditRecord latestRecord, @NonNull List<BundleVersionAuditRecord> records,
            @NonNull String releaseStageName) {
        // The order matters: the status update on the latest audit record runs before the base
        // event is built from it, and the pre-promotion enrichment runs on the builder afterwards,
        // reading all of the version's audit records.
        AuditRecord latestAuditRecord = latestRecord.getAuditRecord();
        List<AuditRecord> auditRecords = records.stream()
                .map(BundleVersionAuditRecord::getAuditRecord)
                .toList();
        BundleAuditUtils.updatePrePromotionStatus(latestAuditRecord);
        BundleAuditEvent.BundleAuditEventBuilder builder = buildLatestAuditEvent(latestRecord, releaseStageName).toBuilder();
        BundleAuditUtils.enrichWithPrePromotionData(latestAuditRecord, auditRecords, builder);
        return builder.build();
    }

    /**
     * Flattens the records of each subject to a single record: the subject's first record,
     * carrying the creation time of the subject's last record.
     * The result is sorted by creation time, newest first.
     */
    @VisibleForTesting
    @NonNull
    static List<BundleVersionAuditRecord> flattenToLatest(
            @NonNull Map<AuditSubjectKey, List<BundleVersionAuditRecord>> auditRecordMap) {
        // Each group list comes from groupingBy and is never empty, so withStartedCreated can call
        // getFirst and getLast; records with equal created values keep no defined order because
        // the grouping map is a HashMap.
        return auditRecordMap.values().stream()
                .map(BundleKanbanService::withStartedCreated)
                .sorted(Comparator.comparingLong(BundleVersionAuditRecord::getCreated).reversed())
                .toList();
    }

    @NonNull
    static Map<AuditSubjectKey, List<BundleVersionAuditRecord>> getAuditSubjectKeyListMap(
            @NonNull List<BundleVersionAuditRecord> versionRecords) {
        // The resulting map has no defined iteration order; each list keeps the records in their
        // input order, which isPrecededByCompleted and withStartedCreated depend on.
        return versionRecords.stream()
                .collect(Collectors.groupingBy(
                        ar -> new AuditSubjectKey(ar.getAuditRecord().getSubjectType(), ar.getAuditRecord().getSubjectReference())));
    }

    @VisibleForTesting
    static BundleVersionAuditRecord getLatestNonMovedRecord(@NonNull List<BundleVersionAuditRecord> flatAuditRecords) {
        // Because flattenToLatest sorts newest first, findFirst yields the newest record whose
        // status is not MOVED.
        return flatAuditRecords.stream()
                .filter(ar -> ar.getEventStatus() != EventStatus.MOVED)
                .findFirst()
                .orElseThrow(() -> new BundleInternalServerException("Unable to find latest non-moved record"));
    }

    @NonNull
    private static BundleVersionAuditRecord withStartedCreated(
            @NonNull List<BundleVersionAuditRecord> bundleAuditRecords) {
        // Builds new record and audit-record instances through toBuilder, so the entries in the
        // grouping map keep their own created values; for example a group [created 900, created
        // 400] becomes the first record with created 400.
        return bundleAuditRecords.getFirst().toBuilder()
                .auditRecord(bundleAuditRecords.getFirst().getAuditRecord().toBuilder()
                        .created(bundleAuditRecords.getLast().getCreated())
                        .build())
                .build();
    }

    @NonNull
    private String getReleaseBundleStatus(@NonNull List<BundleVersionAuditRecord> versions) {
        // Reads the first CREATION-type record in input order; a version with no creation record
        // fails the request with a not-implemented error.
        return versions.stream()
                .filter(version -> version.getSubjectType() == AuditSubjectType.CREATION)
                .map(BundleVersionAuditRecord::getEventStatus)
                .map(Enum::toString)
                .findFirst()
                .orElseThrow(() -> new BundleNotImplementedException("Status not found"));
    }

    private void populateReleaseBundleStages(@Nullable BundleAuditEvent latestCompletedEvent,
                                             @NonNull BundleVersionEnvironment version,
                                             @NonNull Map<LifecycleStage, List<BundleVersionEnvironment>> versionsByStage) {
        // Example: the latest event is a FAILED promotion to PROD and the latest completed event
        // has environment QA, so the version is placed in the QA column.
        String environment = determineEnvironment(latestCompletedEvent, version.getLatestEvent());
        LifecycleStage stage = getLifecycleStage(versionsByStage.keySet(), environment);
        // computeIfAbsent only creates a list if the matched key is missing; the seeded map
        // normally already holds every key returned by getLifecycleStage.
        versionsByStage.computeIfAbsent(stage, key -> new LinkedList<>()).add(version);
    }

    @NonNull
    private LifecycleStage getLifecycleStage(@NonNull Set<LifecycleStage> stages, @NonNull String environment) {
        // Matches on stage name only and returns the first match in map order, with Unassigned
        // checked first; an environment with no matching stage falls back to Unassigned.
        return stages.stream()
                .filter(stage -> stage.name().equals(environment))
                .findFirst()
                .orElseGet(this::buildUnassignedStage);
    }

    @NonNull
    private String determineEnvironment(
            @Nullable BundleAuditEvent latestCompletedEvent, @NonNull BundleAuditEvent currentEvent) {
        // A failed latest event keeps the version in the column of its last started-or-completed
        // event, or Unassigned when there is none.
        if (EventStatus.FAILED == currentEvent.getStatus()) {
            return getEnvironmentFromEvent(latestCompletedEvent);
        }
        return getEnvironmentFromEvent(currentEvent);
    }

    @NonNull
    private String getEnvironmentFromEvent(@Nullable BundleAuditEvent event) {
        // A null event, a null context or a missing "environment" entry all give "Unassigned"; the
        // cast assumes the context value is a String.
        return (String) Optional.ofNullable(event)
                .map(BundleAuditEvent::getContext)
                .map(ctx -> ctx.get("environment"))
                .orElse("Unassigned");
    }

    @NonNull
    private static BundleVersionEnvironment buildBundleVersionEnvironment(@NonNull String repositoryKey,
                                                                          @NonNull String releaseBundleName,
                                                                          @NonNull String releaseBundleVersion,
                                                                          @NonNull String releaseBundleStatus,
                                                                          @NonNull BundleAuditEvent latestEvent,
                                                                          @Nullable BundleAuditEvent latestStartedOrCompletedEvent,
                                                                          @Nullable String environment,
                                                                          @NonNull String operationType,
                                                                          @Nullable String releaseBundleTag,
                                                                          @NonNull String releaseStatus) {

        // The environment argument here is the previous successful promotion environment, not the
        // column the version is placed in.
        return BundleVersionEnvironment.builder()
                .repositoryKey(repositoryKey)
                .releaseBundleName(releaseBundleName)
                .releaseBundleVersion(releaseBundleVersion)
                .releaseBundleStatus(releaseBundleStatus)
                .tag(releaseBundleTag)
                // Populate latest audit event
                .latestEvent(latestEvent)
                .created(getEventDate(latestEvent, latestStartedOrCompletedEvent))
                .previousPromotionEnvironment(environment)
                .operationType(operationType)
                .releaseStatus(releaseStatus)
                .build();
    }

    @NonNull
    private static String getEventDate(@NonNull BundleAuditEvent latestEvent,
                                       @Nullable BundleAuditEvent latestCompletedEvent) {
        // Prefers the started-or-completed event's time, so a later failed or scanning event does
        // not change the card's date.
        return latestCompletedEvent == null ? latestEvent.getCreated() : latestCompletedEvent.getCreated();
    }

    @Nullable
    private static String getPreviousPromotionSuccessEnvironment(
            @NonNull List<BundleVersionAuditRecord> versions, @Nullable BundleAuditEvent latestCompletedEvent) {
        String currentPromotionSuccessEnvironment = getCurrentPromotionSuccessEnvironment(latestCompletedEvent);
        // Returns the first completed record in input order whose environment differs from the
        // current one; for example with current QA and completed environments [QA, DEV], the
        // result is DEV, and with no differing environment it is null.
        return versions.stream()
                .filter(version -> version.getEventStatus() == EventStatus.COMPLETED)
                .map(BundleVersionAuditRecord::getContext)
                .filter(Objects::nonNull)
                .map(ctx -> ctx.get("environment"))
                .filter(Objects::nonNull)
                .map(Object::toString)
                .filter(env -> !env.equals(currentPromotionSuccessEnvironment))
                .findFirst()
                .orElse(null);
    }

    @NonNull
    private static String getCurrentPromotionSuccessEnvironment(
            @Nullable BundleAuditEvent latestCompletedEvent) {
        // An empty string when there is no event or environment, so every completed environment
        // then passes the inequality filter in the caller.
        return Optional.ofNullable(latestCompletedEvent)
                .map(BundleAuditEvent::getContext)
                .map(ctx -> ctx.get("environment"))
                .map(Object::toString)
                .orElse("");
    }

    @NonNull
    private String getCurrentPromotionOperationType(@Nullable BundleAuditEvent latestCompletedEvent) {
        // Falls back to COPY when there is no started-or-completed event or its context lacks
        // "operation_type"; the string is later resolved back to an enum in toVersionOnStage.
        return Optional.ofNullable(latestCompletedEvent)
                .map(BundleAuditEvent::getContext)
                .map(ctx -> ctx.get("operation_type"))
                .map(Object::toString)
                .orElse(PromotionOperationType.COPY.toString());
    }

    @VisibleForTesting
    @NonNull
    static Optional<BundleAuditEvent> getLatestStartedOrCompletedAuditEvent(
            @NonNull List<BundleVersionAuditRecord> flatRecords,
            @NonNull Map<AuditSubjectKey, List<BundleVersionAuditRecord>> auditRecordMap) {
        // Scans newest first, and FAILED, SCANNING and MOVED records are skipped; a
        // DELETION_FAILED or ROLLBACK_FAILED record counts only if its subject reached COMPLETED
        // first.
        return flatRecords.stream()
                .filter(version -> version.getEventStatus() == EventStatus.COMPLETED
                        || isDeletionOrRollbackFailedOfCompleted(auditRecordMap, version)
                        || version.getEventStatus() == EventStatus.STARTED
                        || version.getEventStatus() == EventStatus.ROLLING_BACK
                        || version.getEventStatus() == EventStatus.DELETING
                        || version.getEventStatus() == EventStatus.WARNING)
                .findFirst()
                .map(audit -> BundleAuditEvent.builder()
                        .context(audit.getContext())
                        .created(BundleDateTimeUtils.formatIsoDateTime(audit.getCreated()))
                        .status(audit.getEventStatus())
                        .build());
    }

    private static boolean isDeletionOrRollbackFailedOfCompleted(
            @NonNull Map<AuditSubjectKey, List<BundleVersionAuditRecord>> auditRecordMap,
            @NonNull BundleVersionAuditRecord version) {
        if (version.getEventStatus() != EventStatus.DELETION_FAILED && version.getEventStatus() != EventStatus.ROLLBACK_FAILED) {
            return false;
        }
        return isPrecededByCompleted(auditRecordMap, version);
    }

    private static boolean isPrecededByCompleted(
            @NonNull Map<AuditSubjectKey, List<BundleVersionAuditRecord>> auditRecordMap,
            @NonNull BundleVersionAuditRecord version) {
        // Looks up the subject's raw, unflattened records, which include the failed record itself;
        // that record is skipped by both checks below.
        List<BundleVersionAuditRecord> auditRecords = auditRecordMap.get(new AuditSubjectKey(version.getSubjectType(), version.getSubjectReference()));
        // Scans in the list's stored order: [DELETION_FAILED, DELETING, COMPLETED] gives true,
        // while [ROLLBACK_FAILED, FAILED, COMPLETED] gives false because FAILED is met before
        // COMPLETED.
        for (BundleVersionAuditRecord auditRecord : auditRecords) {
            EventStatus eventStatus = auditRecord.getEventStatus();
            // Handle complete.
            if (eventStatus == EventStatus.COMPLETED) {
                return true;
            }
            // Stop at a failed or moved record.
            if (eventStatus == EventStatus.FAILED || eventStatus == EventStatus.MOVED) {
                return false;
            }
        }
        return false;
    }

    @NonNull
    static BundleAuditEvent buildLatestAuditEvent(
            @NonNull BundleVersionAuditRecord latestRecord,
            @NonNull String releaseStageName) {
        // May be null for COMPLETED records, and throws for any subject type and status pair that
        // buildLatestEventMessage does not list.
        String message = buildLatestEventMessage(latestRecord, releaseStageName);
        return BundleAuditEvent.builder()
                .status(latestRecord.getEventStatus())
                .created(BundleDateTimeUtils.formatIsoDateTime(latestRecord.getCreated()))
                .message(message)
                .context(latestRecord.getContext())
                .build();
    }

    @NonNull
    private Map<LifecycleStage, List<BundleVersionEnvironment>> initStagesForDashboard(
            @NonNull ProjectRepositoryBaseContext ctx) {
        // LinkedHashMap fixes the column order of the response: Unassigned first, then stages in
        // the order the environment service returns them.
        Map<LifecycleStage, List<BundleVersionEnvironment>> versionsByStage = new LinkedHashMap<>();
        versionsByStage.put(buildUnassignedStage(), new ArrayList<>());
        // A returned stage equal to the Unassigned key would replace its list.
        bundleEnvironmentService.getAllStages(ctx)
                .forEach(stage -> versionsByStage.put(stage, new LinkedList<>()));
        return versionsByStage;
    }

    @NonNull
    private LifecycleStage buildUnassignedStage() {
        // Name "Unassigned" matches the fallback strings used by getEnvironmentFromEvent and
        // getCurrentEnvironment, so versions without an environment land in this stage.
        return new LifecycleStage("Unassigned", "global");
    }

    private void validateReleaseBundleNameExists(@NonNull BundleVersionsPromotionsGetContext ctx) {
        // Checks against the bundle names of the requested repository only.
        if (!bundleRecordService.getBundleNames(List.of(ctx.getRepositoryKey())).contains(ctx.getReleaseBundleName())) {
            throw BundleExceptionFactory.buildNotFoundException("%s does not exist in repo: %s",
                    ctx.getReleaseBundleName(), ctx.getRepositoryKey());
        }
    }

    @NonNull
    private static List<BundleStageSummary> mapBundleVersionsEnvToSummary(
            @NonNull Map<LifecycleStage, List<BundleVersionEnvironment>> versionsByStage,
            @Nullable ProjectSlimEntity slimProject) {
        // Produces one summary per map entry, empty stages included, in the map's order.
        List<BundleStageSummary> summaries = new ArrayList<>(versionsByStage.size());
        versionsByStage.forEach((stage, versions) -> {
            BundleStageSummary summary = buildBundleEnvironmentSummary(stage, versions, slimProject);
            summaries.add(summary);
        });
        return summaries;
    }

    @NonNull
    private static BundleStageSummary buildBundleEnvironmentSummary(@NonNull LifecycleStage stage,
                                                                    @NonNull List<BundleVersionEnvironment> versionSummaries,
                                                                    @Nullable ProjectSlimEntity slimProject) {
        // Resolve project name in case of a project-scoped stage
        String projectName = null;
        String stageDisplayName = stage.name();
        // Only stages with scope "project" are shortened; Unassigned has scope "global" and is
        // left as it is.
        if (Objects.nonNull(slimProject) && "project".equals(stage.scope())) {
            projectName = slimProject.getName();
            // Strip the project key prefix from the stage display name
            stageDisplayName = RegExUtils.removeFirst(stage.name(), slimProject.getProjectKey() + "-");
        }
        return BundleStageSummary.builder()
                .versions(versionSummaries.stream().map(BundleKanbanService::toVersionOnStage).toList())
                .stageDisplayName(stageDisplayName)
                .projectName(projectName)
                .label(stage.name())
                .build();
    }

    @NonNull
    private static BundleVersionOnStage toVersionOnStage(@NonNull BundleVersionEnvironment version) {
        return BundleVersionOnStage.builder()
                .repositoryKey(version.getRepositoryKey())
                .releaseBundleName(version.getReleaseBundleName())
                .releaseBundleVersion(version.getReleaseBundleVersion())
                .releaseBundleStatus(EventStatus.valueOf(version.getReleaseBundleStatus()))
                .latestEvent(version.getLatestEvent())
                .created(version.getCreated())
                .operationType(PromotionOperationType.resolve(version.getOperationType()))
                .releaseStatus(ReleaseStatus.valueOf(version.getReleaseStatus()))
                .tag(version.getTag())
                .previousPromotionEnvironment(version.getPreviousPromotionEnvironment())
                .build();
    }

    /**
     * This method builds the latest event message for the specified audit record and release stage name.
     * The message is based on the subject type and status of the audit record.
     */
    @Nullable
    @VisibleForTesting
    static String buildLatestEventMessage(@NonNull BundleVersionAuditRecord auditRecord, @NonNull String releaseStageName) {
        // Every subject type and status pair not listed below throws, and the exception fails the
        // whole board request because this runs for each version's latest record.
        EventStatus status = auditRecord.getEventStatus();

        return switch (auditRecord.getAuditRecord().getSubjectType()) {
            case CREATION -> {
                switch (status) {
                    case STARTED -> {
                        yield "Creation in progress";
                    }

                    case SCANNING -> {
                        yield "Pending Xray scan";
                    }

                    case COMPLETED -> {
                        yield null;
                    }

                    case FAILED -> {
                        yield "Creation failed";
                    }

                    case DELETING -> {
                        yield "Deletion in progress";
                    }

                    case DELETION_FAILED -> {
                        yield "Deletion failed";
                    }

                    default -> throw new BundleNotImplementedException("Unrecognized CREATION status: " + status);
                }
            }

            case PRE_PROMOTION -> {
                switch (status) {
                    case STARTED -> {
                        yield "Promotion in progress";
                    }

                    case FAILED, WARNING -> {
                        // Uses the audit record's stored event summary as the message, whatever
                        // text it holds.
                        yield auditRecord.getAuditRecord().getEventSummary();
                    }

                    case COMPLETED -> {
                        yield null;
                    }
                    default -> throw new BundleNotImplementedException("Unrecognized PREPROMOTION status: " + status);
                }
            }

            case PROMOTION -> {
                switch (status) {
                    case STARTED, FAILED, SCANNING, DELETING, DELETION_FAILED, ROLLING_BACK, ROLLBACK_FAILED -> {
                        yield buildPromotionMessage(auditRecord, status, releaseStageName);
                    }
                    case COMPLETED -> {
                        yield null;
                    }
                    default -> throw new BundleNotImplementedException("Unrecognized PROMOTION status: " + status);
                }
            }

            default -> throw new BundleNotImplementedException("Unrecognized subject type: " + auditRecord.getAuditRecord().getSubjectType());
        };
    }


    @NonNull
    private static String buildPromotionMessage(@NonNull BundleVersionAuditRecord record,
                                                @NonNull EventStatus eventStatus,
                                                @NonNull String releaseStageName) {
        // A missing context or environment gives an empty string, which also removes the " from"
        // suffix below.
        String environment = (String) Optional.ofNullable(record.getContext())
                .map(ctx -> ctx.get("environment"))
                .orElse("");

        // Example: environment "QA" gives deletion messages starting "Promotion deletion from QA".
        String deletionSuffix = StringUtils.isEmpty(environment) ? "" : " from " + environment;

        return switch (eventStatus) {
            case STARTED -> BundleAuditSummaryFormatter.getPromotionMessage("Promotion", "Releasing", environment, "in progress", releaseStageName);
            case FAILED -> BundleAuditSummaryFormatter.getPromotionMessage("Promotion", "Release", environment, "failed", releaseStageName);
            case DELETING -> BundleAuditSummaryFormatter.getPromotionMessage("Promotion deletion" + deletionSuffix, "Release deletion", "", "in progress", releaseStageName);
            case SCANNING -> BundleAuditSummaryFormatter.getPromotionMessage("Promotion", "Releasing", environment, "pending Xray scan", releaseStageName);
            case DELETION_FAILED -> BundleAuditSummaryFormatter.getPromotionMessage("Promotion deletion" + deletionSuffix, "Release deletion", "", "failed", releaseStageName);
            case ROLLING_BACK -> getRollingBackFailedMessage(record.getContext(), releaseStageName);
            case ROLLBACK_FAILED -> getRollbackFailedMessage(record.getContext(), releaseStageName);
            default -> throw new BundleNotImplementedException("Unrecognized promotion status: " + eventStatus);
        };
    }


    /**
     * This method formats a rollback message.
     */
    @NonNull
    static String getRollBackMessage(@Nullable Map<String, Object> context, @NonNull String message, @NonNull String releaseStageName) {
        // Throws when the context is null or its converted rollback part is null, because either
        // case leaves the Optional empty.
        return Optional.ofNullable(context)
                .map(ctx -> BundleJsonUtils.convertSnakeCase(ctx, AuditPromotionContext.class).getRollback())
                .map(arc -> BundleAuditSummaryFormatter.getRollbackMessage(
                        arc.getFromEnvironment(),
                        arc.getToEnvironment(),
                        message,
                        releaseStageName)).orElseThrow(() -> new BundleInternalServerException("Rollback context is missing in the audit record"));
    }


    /**
     * This method generates a message indicating that a release is being rolled back
     * from one environment to another.
     * The method uses the context information to get the rollback context from the audit promotion context.
     * If the rollback context is missing, a BundleInternalServerException is thrown.
     * Otherwise, it returns a formatted message indicating that the release rollback is in progress
     * from the rollback context's "from environment" to the rollback context's "to environment".
     */
    @NonNull
    static String getRollingBackFailedMessage(@Nullable Map<String, Object> context, @NonNull String releaseStageName) {
        // Passes the "in progress" wording to the shared rollback formatter.
        return getRollBackMessage(context, "in progress", releaseStageName);
    }

    /**
     * This method generates a message indicating that a release has failed to roll back
     * from one environment to another.
     * The method uses the context information to get the rollback context from the audit promotion context.
     * If the rollback context is missing, a BundleInternalServerException is thrown.
     * Otherwise, it returns a formatted message indicating that the release has failed to roll back
     * from the rollback context's "from environment" to the rollback context's "to environment".
     */
    @NonNull
    static String getRollbackFailedMessage(@Nullable Map<String, Object> context, @NonNull String releaseStageName) {
        return getRollBackMessage(context, "failed", releaseStageName);
    }

    @NonNull
    private String getCurrentEnvironment(@Nullable BundleAuditEvent latestStartedOrCompletedEvent) {
        // Used only for the release status calculation; the column placement uses
        // determineEnvironment instead.
        return Optional.ofNullable(latestStartedOrCompletedEvent)
                .map(BundleAuditEvent::getContext)
                .map(ctx -> ctx.get("environment"))
                .map(Object::toString)
                .orElse("Unassigned");
    }

    @NonNull
    private ReleaseStatus calculateVersionType(@NonNull String releaseStageName,
                                               @Nullable BundleAuditEvent latestStartedOrCompletedEvent,
                                               @NonNull String currentEnvironment) {
        // Release status is derived from the authorization type, the release stage name and the
        // current environment, all passed to BundleReleaseStatusUtils.
        PromotionAuthorizationType authorizationType = getCurrentPromotionAuthorizationType(latestStartedOrCompletedEvent);
        return BundleReleaseStatusUtils.calculateReleaseStatus(authorizationType, releaseStageName, currentEnvironment);
    }

    @NonNull
    private PromotionAuthorizationType getCurrentPromotionAuthorizationType(@Nullable BundleAuditEvent latestCompletedEvent) {
        // Missing values and unrecognised names both become UNDEFINED; matching ignores case, so
        // "manual" and "MANUAL" resolve to the same constant if it exists.
        return Optional.ofNullable(latestCompletedEvent)
                .map(BundleAuditEvent::getContext)
                .map(ctx -> ctx.get("promotion_authorization_type"))
                .map(obj -> EnumUtils.getEnumIgnoreCase(
                        PromotionAuthorizationType.class, obj.toString(), PromotionAuthorizationType.UNDEFINED))
                .orElse(PromotionAuthorizationType.UNDEFINED);
    }

    @NonNull
    private Optional<ProjectSlimEntity> getSlimProject(@NonNull BundleVersionsPromotionsGetContext ctx) {
        // For the default project the access service is never called, and the board shows no
        // project names.
        return BundleProjectUtils.isDefaultProject(ctx.getProjectKey()) ?
                Optional.empty() :
                bundleAccessService.getProjectSlimEntity(ctx);
    }

}
