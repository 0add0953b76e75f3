package com.jalrenor.bh.command.promotion.base;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.promotion.PromotionBaseContext;
import com.jalrenor.bh.context.request.promotion.PromotionCreateContext;
import com.jalrenor.bh.metrics.BundleMetricsRegistry;
import com.jalrenor.bh.model.bundle.BundleArtifact;
import com.jalrenor.bh.model.bundle.BundleDescriptor;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.type.PromotionType;
import com.jalrenor.bh.model.promotion.BundlePromotionDescriptor;
import com.jalrenor.bh.service.BundleEvidenceService;
import com.jalrenor.bh.service.BundlePromotionService;
import com.jalrenor.bh.service.BundlePropertiesService;
import com.jalrenor.bh.service.dao.BundlePromotionRecordService;
import com.jalrenor.bh.service.jfevent.BundleJfEventPublisherService;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.springframework.transaction.annotation.Transactional;

/**
 * Handles the specification of which services' methods should be executed within which transaction when creating a
 * bundle promotion in an asynchronous flow.
 */
@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties({"bundleEvidenceService", "bundlePromotionService",
    "bundlePromotionRecordService", "bundlePropertiesService", "bundleJfEventPublisherService", "bundleMetricsRegistry"}))
public class BundleExecutePromotionTxCommand {

  private final BundleEvidenceService bundleEvidenceService;
  private final BundlePromotionService bundlePromotionService;
  private final BundlePromotionRecordService bundlePromotionRecordService;
  private final BundlePropertiesService bundlePropertiesService;
  private final BundleJfEventPublisherService bundleJfEventPublisherService;
  private final BundleMetricsRegistry bundleMetricsRegistry;

  /**
   * Activates the promotion of a bundle to a target environment in an asynchronous flow.
   *
   * @param ctx            {@link PromotionBaseContext}
   * @param bundleDesc     The bundle descriptor to find path references within.
   * @param promotionDesc  The bundle promotion descriptor to promote the bundle with.
   * @param promotionId    The id of the promotion record in the datastore.
   * @throws BundleException If there was an error while promoting or updating the status of the promotion record in
   *                         the datastore.
   */
  @Transactional
  public void executeTx(@NonNull PromotionBaseContext ctx, @NonNull BundleDescriptor bundleDesc,
                        @NonNull BundlePromotionDescriptor promotionDesc, @NonNull Long promotionId)
      throws BundleException {
    // Taken before any work, so the reported duration covers the whole promotion. nanoTime is
    // monotonic and is only meaningful as a difference.
    long started = System.nanoTime();
    String env = promotionDesc.getEnvironment();
    // 1. Map all bundle artifacts to promotion targets
    Map<BundleArtifact, Set<String>> bundleItemsToRepoPaths =
        bundlePromotionService.mapBundleItemsToPromotionTargets(bundleDesc, promotionDesc);
    // 2. Promote
    bundlePromotionService.promoteArtifacts(PromotionCreateContext.builder().repositoryKey(ctx.getRepositoryKey())
        .releaseBundleName(ctx.getReleaseBundleName()).releaseBundleVersion(ctx.getReleaseBundleVersion())
        .projectKey(ctx.getProjectKey()).build(), promotionId, bundleItemsToRepoPaths);
    // 3. Copy bundle properties to target path.
    bundlePropertiesService.addBundleProperties(bundleItemsToRepoPaths, List.of());
    // 4. Add evidence for promotion.
    bundleEvidenceService.createPromotionEvidence(ctx, promotionDesc);
    // 5. Update the promotion record status.
    bundlePromotionRecordService.updatePromotionStatus(promotionId, EventStatus.COMPLETED, PromotionType.ENVIRONMENT);
    // 6. Publish the promotion completed jfevent.
    bundleJfEventPublisherService.publishPromotionCompletedEvent(ctx, env);
    // Report metrics
    bundleMetricsRegistry.reportBundlePromoted(started, ctx);
  }
}
