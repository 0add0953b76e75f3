/*
 * Pages through promotion artifact summaries for a search context and keeps only those the current
 * user may read. It stops when the requested limit is filled or a page comes back empty.
 * getBundles delegates to fetchPromotionBundles, which calls the subclass-supplied
 * getPromotionsPage with a running offset and returns where the scan stopped. The response
 * therefore carries both the filtered items and the offset to resume from.
 */
package com.jalrenor.bh.command.promotion;

import com.jalrenor.bh.context.request.promotion.PromotionSearchBaseContext;
import com.jalrenor.bh.resource.model.response.promotion.GetPromotionsArtifactResponse;
import com.jalrenor.bh.resource.model.response.promotion.element.BundlePromotionArtifactSummary;
import com.jalrenor.bh.service.dao.BundlePromotionRecordService;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import java.beans.ConstructorProperties;
import java.util.LinkedList;
import java.util.List;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({"bundlePromotionRecordService", "bundlePermissionValidatorFactory"})))
public abstract class AbstractBundleGetPromotionsCommandWithContext<T extends PromotionSearchBaseContext> {

    protected final BundlePromotionRecordService bundlePromotionRecordService;
    protected final BundlePermissionValidatorFactory bundlePermissionValidatorFactory;

    @NonNull
    public GetPromotionsArtifactResponse getBundles(@NonNull T ctx) {
        List<BundlePromotionArtifactSummary> promotionBundles = new LinkedList<>();

        int offset = fetchPromotionBundles(ctx, promotionBundles);

        return GetPromotionsArtifactResponse.builder()
                .promotions(promotionBundles)
                .offset(offset)
                .build();
    }

    private int fetchPromotionBundles(@NonNull T ctx,
                                      @NonNull List<BundlePromotionArtifactSummary> bundlePromotions) {
        // The offset advances once per scanned record, whether or not it is permitted, so it marks
        // the next unread position. For example, starting at 10 with limit 2 and a page where only
        // records 1 and 3 are readable, the scan ends at 13.
        int offset = ctx.getOffset();
        // With a limit of zero or less the loop never runs and the starting offset is returned
        // unchanged.
        while (bundlePromotions.size() < ctx.getLimit()) {
            List<BundlePromotionArtifactSummary> bundlePromotionsPage = getPromotionsPage(ctx, offset);
            if (bundlePromotionsPage.isEmpty()) {
                break;
            }
            for (BundlePromotionArtifactSummary bundlePromotion : bundlePromotionsPage) {
                offset++;
                String repoKey = bundlePromotion.getRepositoryKey();
                String bundleName = bundlePromotion.getReleaseBundleName();
                String projectKey = bundlePromotion.getProjectKey();
                // The validator is fetched from the factory for each record and checked against
                // that record's repository, bundle name and project.
                if (bundlePermissionValidatorFactory.get()
                        .isBundleReadPermitted(repoKey, bundleName, projectKey)) {
                    bundlePromotions.add(bundlePromotion);
                }
                // This break ends only the for loop, and the while condition then fails; records
                // left unscanned in the page are not counted in the offset.
                if (bundlePromotions.size() == ctx.getLimit()) {
                    break;
                }
            }
        }
        return offset;
    }

    // Must return the records starting at the given offset; an empty list is what ends the paging
    // loop.
    @NonNull
    protected abstract List<BundlePromotionArtifactSummary> getPromotionsPage(@NonNull T ctx, int offset);
}
