/*
 * Lists bundles promoted to an environment. Default orders are paged by the base class through
 * getPromotionsPage using the environment name. Ordering by bundle semver is handled separately.
 * The store is queried once for up to 1000 records ordered by creation time, newest first. The
 * semver sort and the requested limit are then applied in memory, which is why offsets are not
 * supported for that order.
 */
package com.jalrenor.bh.command.promotion;

import com.google.common.annotations.VisibleForTesting;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.context.request.promotion.PromotionByEnvContext;
import com.jalrenor.bh.context.request.promotion.options.PromotionSortOption;
import com.jalrenor.bh.resource.model.response.promotion.GetPromotionsArtifactResponse;
import com.jalrenor.bh.resource.model.response.promotion.element.BundlePromotionArtifactSummary;
import com.jalrenor.bh.service.dao.BundlePromotionRecordService;
import com.jalrenor.bh.util.BundleSortUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import java.util.List;

import lombok.NonNull;

public class BundleGetPromotionsBundlesByEnvCommand
        extends AbstractBundleGetPromotionsCommandWithContext<PromotionByEnvContext> {

    public BundleGetPromotionsBundlesByEnvCommand(
            BundlePromotionRecordService bundlePromotionRecordService,
            BundlePermissionValidatorFactory permissionValidator) {
        super(bundlePromotionRecordService, permissionValidator);
    }

    @NonNull
    @Override
    protected List<BundlePromotionArtifactSummary> getPromotionsPage(@NonNull PromotionByEnvContext ctx, int offset) {
        return bundlePromotionRecordService.getPromotedBundlesByEnv(ctx.getEnvironment(), ctx, offset);
    }

    @Override
    @NonNull
    public GetPromotionsArtifactResponse getBundles(@NonNull PromotionByEnvContext ctx) {
        if (ctx.getOrderBy() == PromotionSortOption.BUNDLE_SEMVER) {
            // Fetches up to the maximum limit and sorts in memory; if the environment holds more
            // versions than that, the semver order may miss the latest ones.
            return getBundlesSortedBySemver(ctx, 1000);
        }

        return super.getBundles(ctx);
    }

    /**
     * limitMax is a parameter so it can be set independently of the 1000 passed by getBundles. Any
     * non-zero offset is rejected because the in-memory sort always starts from the newest fetched
     * records.
     */
    GetPromotionsArtifactResponse getBundlesSortedBySemver(@NonNull PromotionByEnvContext ctx, int limitMax) {
        if (ctx.getOffset() != 0) {
            throw BundleExceptionFactory.buildBadRequestException("The 'offset' parameter is not supported when using the 'order_by' 'release_bundle_semver' option.");
        }

        PromotionByEnvContext semverCtx = toSemver(ctx, limitMax);
        GetPromotionsArtifactResponse response = super.getBundles(semverCtx);

        List<BundlePromotionArtifactSummary> promotions = response.getPromotions();
        // The fetched page is always newest-first. For ascending order it is flipped to
        // oldest-first before the semver sort, which receives the same direction flag.
        if (ctx.isOrderAsc()) {
            promotions = promotions.reversed();
        }

        List<BundlePromotionArtifactSummary> artifactSummaries = BundleSortUtils.sortBySemver(
                promotions, BundlePromotionArtifactSummary::getReleaseBundleVersion, ctx.isOrderAsc(), ctx.getLimit());

        // The offset returned equals the number of summaries returned, for example 10 when ten
        // summaries come back.
        return GetPromotionsArtifactResponse.builder().promotions(artifactSummaries).offset(artifactSummaries.size()).build();
    }

    @VisibleForTesting
    @NonNull
    static PromotionByEnvContext toSemver(@NonNull PromotionByEnvContext ctx, int limitMax) {
        // Only environment and project are carried over. Direction, offset and limit are replaced,
        // and ordering is by creation time, newest first, so the fetch does not depend on the
        // caller's paging.
        return PromotionByEnvContext.builder()
                .environment(ctx.getEnvironment())
                .project(ctx.getProject())
                .orderBy("created")
                .orderAsc(false)
                .offset(0)
                .limit(limitMax)
                .build();
    }
}
