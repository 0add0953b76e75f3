/*
 * Lists bundle versions with per-version promotion data for a paged view. get resolves and
 * permission-checks the context, loads one page of bundles together with their creation,
 * promotion, pre-promotion, rollback and distribution audits in the context's sort order, and maps
 * each bundle to a model. It then adds a total from a separate count query. getBundlePromotionData
 * builds the same models for a given list of bundles. buildBundleModel groups each bundle's audits
 * by subject key and reduces them to one latest audit per subject. The stage helpers walk that
 * reduced list in order and treat the first match as the latest.
 */
package com.jalrenor.bh.command.bundle.internal;

import static com.jalrenor.bh.model.enums.type.AuditSubjectType.PROMOTION;

import com.jalrenor.bh.context.request.bundle.internal.BundleVersionsViewGetContext;
import com.jalrenor.bh.context.request.promotion.options.PromotionOperationType;
import com.jalrenor.bh.dao.record.AuditRecord;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.model.audit.AuditSubjectKey;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.status.ReleaseStatus;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;
import com.jalrenor.bh.model.environment.BundleAuditEvent;
import com.jalrenor.bh.resource.model.response.bundle.GetBundleVersionsResponse;
import com.jalrenor.bh.resource.model.response.bundle.internal.BundleVersionModel;
import com.jalrenor.bh.service.BundleEnvironmentService;
import com.jalrenor.bh.service.BundlePromotionAuditService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.util.BundleAuditUtils;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
@AllArgsConstructor
/**
 * Command for retrieving a paginated list of release bundle versions for use by the internal UI web
 * application.
 */
public class BundleGetVersionsInternalCommand {

  private final BundleRecordService bundleRecordService;
  private final BundleEnvironmentService environmentService;
  private final BundlePromotionAuditService promotionAuditService;
  private final BundlePermissionValidatorFactory permissionValidator;

  @NonNull
  public GetBundleVersionsResponse get(@NonNull BundleVersionsViewGetContext ctx) {
    // Step 1: Validate context
    BundleProjectUtils.resolveBundleRepoAndProject(ctx);
    permissionValidator.get().validateBundleReadPermitted(ctx);

    // Step 2: Get bundles with audits
    Map<BundleRecord, List<AuditRecord>> bundlesToAudits = getBundlesWithAudits(ctx);

    // Step 3: Build response models
    List<BundleVersionModel> bundles = buildBundleModels(ctx, bundlesToAudits);

    // Step 4: Get total count and build response
    int total = bundleRecordService.getBundleVersionsCount(ctx);
    return GetBundleVersionsResponse.builder()
        .releaseBundles(bundles)
        .offset(ctx.getOffset())
        .limit(ctx.getLimit())
        .total(total)
        .build();
  }

  @NonNull
  private Map<BundleRecord, List<AuditRecord>> getBundlesWithAudits(
      @NonNull BundleVersionsViewGetContext ctx) {
    long limit = ctx.getLimit();
    long offset = ctx.getOffset();
    // Field and direction are joined with one space, so orderBy "name" and direction "asc" give
    // "name asc".
    String orderBy = ctx.getOrderBy() + " " + ctx.getOrderDirection();
    // This set of audit subject types matches the one in getBundlePromotionData, and
    // buildBundleModel reads each of these types, so the two sets must change together.
    return promotionAuditService.getBundlesWithAudits(
        ctx,
        Set.of(
            AuditSubjectType.CREATION,
            AuditSubjectType.PROMOTION,
            AuditSubjectType.PRE_PROMOTION,
            AuditSubjectType.PROMOTION_ROLLBACK,
            AuditSubjectType.DISTRIBUTION),
        orderBy,
        offset,
        limit);
  }

  /**
   * Builds the models of the given bundle versions with their promotion data.
   *
   * @param projectKey the project of the bundle versions, whose release stage is used
   * @param bundles the bundle versions
   * @return the models of the bundle versions, in the given order
   */
  @NonNull
  public List<BundleVersionModel> getBundlePromotionData(
      @NonNull String projectKey, @NonNull List<BundleRecord> bundles) {
    // This path does no context resolution or permission check, which is left to the caller.
    String releaseStage = environmentService.getReleaseStageName(projectKey);
    Map<BundleRecord, List<AuditRecord>> bundlesToAudits =
        promotionAuditService.getBundlesWithAudits(
            bundles,
            Set.of(
                AuditSubjectType.CREATION,
                AuditSubjectType.PROMOTION,
                AuditSubjectType.PRE_PROMOTION,
                AuditSubjectType.PROMOTION_ROLLBACK,
                AuditSubjectType.DISTRIBUTION));
    return bundlesToAudits.entrySet().stream()
        .map(entry -> buildBundleModel(entry.getKey(), entry.getValue(), releaseStage))
        .toList();
  }

  @NonNull
  private List<BundleVersionModel> buildBundleModels(
      @NonNull BundleVersionsViewGetContext ctx,
      @NonNull Map<BundleRecord, List<AuditRecord>> bundlesToAudits) {
    // The release stage is fetched once and shared by every model on the page.
    String releaseStage = environmentService.getReleaseStageName(ctx.getProjectKey());
    return bundlesToAudits.entrySet().stream()
        .map(
            entry ->
                buildBundleModel(
                    entry.getKey(), // bundle
                    entry.getValue(), // audits
                    releaseStage))
        .toList();
  }

  @NonNull
  private BundleVersionModel buildBundleModel(
      @NonNull BundleRecord bundle,
      @NonNull List<AuditRecord> audits,
      @NonNull String releaseStage) {
    Map<AuditSubjectKey, List<AuditRecord>> auditsBySubjectKey =
        BundlePromotionAuditService.groupAuditsBySubjectKey(audits);
    // Holds one audit per subject key, and the stage helpers below scan it front to back.
    List<AuditRecord> latestAudits =
        BundlePromotionAuditService.reduceToLatestAudits(auditsBySubjectKey);
    // With no completed stage audit this is null, which makes currentStage the empty string and is
    // passed as is to getReleaseStatus.
    AuditRecord latestStageAudit =
        BundlePromotionAuditService.getLatestStageAudit(
                latestAudits, auditsBySubjectKey, EventStatus.COMPLETED)
            .orElse(null);
    // The latest event is built from the full audit list rather than the reduced one.
    BundleAuditEvent latestEvent =
        BundleAuditUtils.buildLatestAuditEventWithPrePromotionData(audits, releaseStage);
    ReleaseStatus releaseStatus =
        BundlePromotionAuditService.getReleaseStatus(releaseStage, latestStageAudit);
    // Defaults to the empty string when no rollback or non-moved promotion exists, and
    // previousStage is compared against this value.
    String latestStage = getLatestStage(latestAudits).orElse("");
    EventStatus latestPromotionStatus = getLatestPromotionStatus(latestAudits).orElse(null);
    PromotionOperationType latestPromotionOperationType =
        getLatestPromotionOperationType(latestAudits).orElse(null);
    String currentStage =
        Optional.ofNullable(latestStageAudit).map(BundleAuditUtils::getPromotionStage).orElse("");
    String previousStage =
        getPreviousStage(latestAudits, auditsBySubjectKey, latestStage).orElse(null);
    return BundleVersionModel.builder()
        .latestUpdate(latestEvent.getCreated())
        .releaseBundleVersion(bundle.getBundleVersion())
        .releaseBundleStatus(bundle.getStatus())
        .latestPromotionStatus(latestPromotionStatus)
        .latestPromotionOperationType(latestPromotionOperationType)
        .latestPromotionEnvironment(latestStage)
        .currentPromotionEnvironment(currentStage)
        .previousPromotionEnvironment(previousStage)
        .distributionTargets(collectDistributionTargets(audits))
        .releaseStatus(releaseStatus)
        .latestEvent(latestEvent)
        .tag(bundle.getTag())
        .draft(bundle.isDraft())
        .build();
  }

  /**
   * Whichever comes first wins: a rollback yields its target, and a promotion that is not MOVED
   * yields its stage. For example, a rollback to QA ahead of a promotion to PROD gives QA.
   */
  @NonNull
  private Optional<String> getLatestStage(@NonNull List<AuditRecord> latestAudits) {
    for (AuditRecord audit : latestAudits) {
      if (audit.getSubjectType() == AuditSubjectType.PROMOTION_ROLLBACK) {
        return Optional.of(BundleAuditUtils.getRollbackTarget(audit));
      }
      if (audit.getSubjectType() == PROMOTION && audit.getEventStatus() != EventStatus.MOVED) {
        return Optional.of(BundleAuditUtils.getPromotionStage(audit));
      }
    }
    return Optional.empty();
  }

  /**
   * A leading rollback yields its source stage. Otherwise the first subject whose stage differs
   * from latestStage and whose own history passes isPreviousStage is returned.
   */
  @NonNull
  private Optional<String> getPreviousStage(
      @NonNull List<AuditRecord> latestAudits,
      @NonNull Map<AuditSubjectKey, List<AuditRecord>> auditsBySubjectKey,
      @Nullable String latestStage) {
    for (AuditRecord audit : latestAudits) {
      if (audit.getSubjectType() == AuditSubjectType.PROMOTION_ROLLBACK) {
        return Optional.of(BundleAuditUtils.getRollbackSource(audit));
      }
      String stage = BundleAuditUtils.getPromotionStage(audit);
      List<AuditRecord> audits = auditsBySubjectKey.get(new AuditSubjectKey(audit));
      if (!stage.equals(latestStage) && isPreviousStage(audits)) {
        return Optional.of(stage);
      }
    }
    return Optional.empty();
  }

  /**
   * Scans one subject's history and returns true at the first COMPLETED promotion. It returns
   * false at the first FAILED promotion or non-promotion audit, and skips promotions in other
   * states. So MOVED then COMPLETED gives true, FAILED then COMPLETED gives false, and an empty
   * list gives false.
   */
  private static boolean isPreviousStage(@NonNull List<AuditRecord> audits) {
    for (AuditRecord audit : audits) {
      if (audit.getSubjectType() == PROMOTION && audit.getEventStatus() != EventStatus.FAILED) {
        if (audit.getEventStatus() == EventStatus.COMPLETED) {
          return true;
        }
      } else {
        return false;
      }
    }
    return false;
  }

  @NonNull
  private Optional<PromotionOperationType> getLatestPromotionOperationType(
      @NonNull List<AuditRecord> latestAudits) {
    return getLatestNonMovedPromotionAudit(latestAudits)
        .map(BundleAuditUtils::getPromotionOperationType);
  }

  @NonNull
  private Optional<EventStatus> getLatestPromotionStatus(@NonNull List<AuditRecord> latestAudits) {
    return getLatestNonMovedPromotionAudit(latestAudits).map(AuditRecord::getEventStatus);
  }

  /**
   * Status and operation type both come from this one audit, so they always describe the same
   * promotion, and both are null when it is absent.
   */
  @NonNull
  private Optional<AuditRecord> getLatestNonMovedPromotionAudit(
      @NonNull List<AuditRecord> latestAudits) {
    return latestAudits.stream()
        .filter(audit -> audit.getSubjectType() == PROMOTION)
        .filter(audit -> audit.getEventStatus() != EventStatus.MOVED)
        .findFirst();
  }

  /**
   * Reads the full audit list, so every completed distribution adds a target, repeats included.
   */
  @NonNull
  private List<String> collectDistributionTargets(@NonNull List<AuditRecord> audits) {
    return audits.stream()
        .filter(audit -> audit.getSubjectType() == AuditSubjectType.DISTRIBUTION)
        .filter(audit -> audit.getEventStatus() == EventStatus.COMPLETED)
        .map(AuditRecord::getEventSummary)
        .filter(StringUtils::isNotBlank)
        // Extract target from summary like "Distributed to <target>"
        .map(summary -> summary.replace("Distributed to ", ""))
        .toList();
  }
}
