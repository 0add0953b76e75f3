/*
 * Builds the detail view of one bundle version from its summary record, the project's release
 * stage and the bundle's audit history. get resolves the context, checks read permission and loads
 * the records, then flattens the audits to the latest per subject. The static helpers derive the
 * promoted environments and the last update from that one flattened list, while
 * getLatestAuditEvent and the release status add event and stage data. Only bundles whose origin
 * is RECEIVED also get received-origin details, read from a separate received-audit lookup.
 */
package com.jalrenor.bh.command.bundle.internal;

import static com.jalrenor.bh.model.enums.status.EventStatus.COMPLETED;
import static com.jalrenor.bh.model.enums.type.AuditSubjectType.PROMOTION;
import static com.jalrenor.bh.service.BundleFederationService.isFederatedSubjectReference;
import static java.util.Objects.isNull;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.dao.record.AuditRecord;
import com.jalrenor.bh.dao.record.BundlePackagesSummaryRecord;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.dao.record.BundleSummaryRecord;
import com.jalrenor.bh.model.audit.AuditSubjectKey;
import com.jalrenor.bh.model.enums.bundle.BundleOrigin;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.status.ReleaseStatus;
import com.jalrenor.bh.model.environment.BundleAuditEvent;
import com.jalrenor.bh.resource.model.response.bundle.ReceivedInfo;
import com.jalrenor.bh.resource.model.response.bundle.internal.BundleGetVersionDetailsModel;
import com.jalrenor.bh.service.BundleAuditService;
import com.jalrenor.bh.service.BundleEnvironmentService;
import com.jalrenor.bh.service.dao.BundleArtifactRecordService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.util.BundleAuditUtils;
import com.jalrenor.bh.util.BundleDateTimeUtils;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.util.BundleReleaseStatusUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@AllArgsConstructor
/**
 * Command for retrieving comprehensive details about a specific release bundle version.
 */
public class BundleGetVersionDetailsCommand {

  private final BundleAuditService auditService;
  private final BundleRecordService bundleRecordService;
  private final BundleEnvironmentService environmentService;
  private final BundleArtifactRecordService artifactRecordService;
  private final BundlePermissionValidatorFactory permissionValidator;

  @NonNull
  public BundleGetVersionDetailsModel get(@NonNull BundleVersionBaseContext ctx)
      throws BundleException {
    // Step 1: Resolve and validate context
    BundleProjectUtils.resolveBundleRepoAndProject(ctx);
    // The read check runs before any record is loaded, so a caller who fails it gets the
    // validator's exception and no bundle data is read.
    permissionValidator.get().validateBundleReadPermitted(ctx);

    // Step 2: Load bundle record
    BundleSummaryRecord summary = bundleRecordService.getBundleSummaryRecord(ctx);
    BundleRecord bundleRecord = summary.getBundleRecord();
    // The release stage is looked up per project and is passed both to the latest-event builder
    // and to the release-status calculation.
    String releaseStage = environmentService.getReleaseStageName(ctx.getProjectKey());

    // Step 3: Load and normalize audits
    Map<AuditSubjectKey, List<AuditRecord>> auditRecordsMap =
        auditService.getAuditSubjectRecordsMap(bundleRecord.getBundleId());
    // Every later step reads this single flattened list, and getLastUpdate takes its first element
    // as the newest audit, so the list is expected to be non-empty and ordered newest first.
    List<AuditRecord> auditRecords =
        BundleAuditService.flattenToLatest(auditRecordsMap, Map.of(), true);

    // Step 4: Extract latest event and promotion environments
    BundleAuditEvent latestEvent = getLatestAuditEvent(auditRecords, releaseStage);
    // Environment names keep the flattened list's order, and the first one is reported as the
    // current promotion environment.
    List<String> existingPromotionEnvironments = getExistingPromotionEnvironments(auditRecords);

    // Step 5: Build response from partially pre-computed data
    String bundleCreated = BundleDateTimeUtils.formatIsoDateTime(bundleRecord.getCreatedAt());
    BundlePackagesSummaryRecord packagesSummaryRecord =
        artifactRecordService.getBundlePackagesSummaryRecord(bundleRecord);
    String currentPromotionEnvironment =
        getLatestPromotionEnvironment(existingPromotionEnvironments);
    // The release status comes from the summary's authorization type and current stage, not from
    // the audit list.
    ReleaseStatus releaseStatus =
        BundleReleaseStatusUtils.calculateReleaseStatus(
            summary.getAuthorizationType(), releaseStage, summary.getCurrentStage());

    return BundleGetVersionDetailsModel.builder()
        .latestEvent(latestEvent)
        .created(bundleCreated)
        .createdBy(bundleRecord.getCreatedBy())
        .currentPromotionEnvironment(currentPromotionEnvironment)
        .lastUpdate(getLastUpdate(auditRecords))
        .tag(bundleRecord.getTag())
        .signingKeyName(bundleRecord.getSigningKeyName())
        .totalBytes(packagesSummaryRecord.getTotalBytes())
        .existingPromotedEnvironments(existingPromotionEnvironments)
        .releaseStatus(releaseStatus.name())
        .draft(bundleRecord.isDraft())
        .receivedInfo(
            bundleRecord.getOrigin() == BundleOrigin.RECEIVED
                ? buildReceivedInfo(bundleRecord).orElse(null)
                : null)
        .build();
  }

  /**
   * A rollback audit, if any, may override the candidate event. A COMPLETED event is then hidden
   * as null unless its context has a "pre_promotion_id" key and no "rollback" key, while an event
   * in any other status is always returned. For example, COMPLETED with context {pre_promotion_id}
   * is returned, COMPLETED with an empty or null context gives null, and FAILED is returned
   * whatever its context holds.
   */
  @Nullable
  private BundleAuditEvent getLatestAuditEvent(
      @NonNull List<AuditRecord> auditRecords, @NonNull String releaseStage) {
    BundleAuditEvent latestEventCandidate =
        BundleAuditUtils.buildLatestAuditEventWithPrePromotionData(auditRecords, releaseStage);
    BundleAuditEvent latestEvent =
        BundleAuditUtils.getLatestRollbackAudit(auditRecords)
            .map(
                rollbackAudit ->
                    BundleAuditUtils.applyRollbackOverrideIfNeeded(
                        latestEventCandidate, rollbackAudit))
            .orElse(latestEventCandidate);
    Map<String, Object> auditContext = latestEvent.getContext();
    return latestEvent.getStatus() == EventStatus.COMPLETED
            && (isNull(auditContext)
                || auditContext.containsKey("rollback")
                || !auditContext.containsKey("pre_promotion_id"))
        ? null
        : latestEvent;
  }

  /**
   * Keeps only completed promotion audits whose subject reference is not federated, in the input
   * order.
   */
  @NonNull
  private static List<AuditRecord> getExistingPromotions(@NonNull List<AuditRecord> auditRecords) {
    return auditRecords.stream()
        .filter(record -> record.getSubjectType() == PROMOTION)
        .filter(record -> record.getEventStatus() == COMPLETED)
        .filter(record -> !isFederatedSubjectReference(record.getSubjectReference()))
        .toList();
  }

  @Nullable
  private static String getLatestPromotionEnvironment(
      @NonNull List<String> existingPromotionEnvironments) {
    return existingPromotionEnvironments.isEmpty()
        ? null
        : existingPromotionEnvironments.getFirst();
  }

  /**
   * Reads each promotion's "environment" context value and drops repeats, keeping the first
   * occurrence, so environments QA, PROD, QA give QA, PROD.
   */
  @NonNull
  private static List<String> getExistingPromotionEnvironments(
      @NonNull List<AuditRecord> auditRecords) {
    List<AuditRecord> existingPromotions = getExistingPromotions(auditRecords);
    return existingPromotions.stream()
        .map(auditRecord -> (String) auditRecord.getContext().get("environment"))
        .distinct()
        .toList();
  }

  @NonNull
  private static String getLastUpdate(@NonNull List<AuditRecord> auditRecords) {
    // The first audit is taken as the most recent; List.getFirst throws NoSuchElementException on
    // an empty list.
    AuditRecord lastAudit = auditRecords.getFirst();
    return BundleDateTimeUtils.formatIsoDateTime(lastAudit.getCreated());
  }

  @NonNull
  private Optional<ReceivedInfo> buildReceivedInfo(@NonNull BundleRecord bundleRecord) {
    return auditService
        .getReceivedAudit(bundleRecord.getBundleId())
        .map(
            audit -> {
              // A null context becomes an empty map, so each key lookup below yields null instead
              // of throwing.
              Map<String, Object> ctx = Optional.ofNullable(audit.getContext()).orElse(Map.of());
              ReceivedInfo.ReceivedInfoBuilder builder =
                  ReceivedInfo.builder()
                      .receivedAt(audit.getCreated())
                      .distributedBy((String) ctx.get("distributed_by"))
                      .sourceArtifactoryName((String) ctx.get("source_artifactory_name"))
                      .sourceProjectKey((String) ctx.get("source_project_key"));

              // Any Number is widened to Long, so an Integer 42 becomes 42L, while a missing or
              // non-numeric value leaves sourceCreated null.
              Object sourceCreatedValue = ctx.get("source_created");
              return builder
                  .sourceCreated(
                      sourceCreatedValue instanceof Number n ? Long.valueOf(n.longValue()) : null)
                  .sourceTag((String) ctx.get("source_tag"))
                  .build();
            });
  }
}
