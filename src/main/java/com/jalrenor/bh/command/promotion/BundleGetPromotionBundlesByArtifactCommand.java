/*
 * Lists release bundles whose promotions include the artifact at the context's repository path.
 * Paging and the response shape come from the generic base class; this subclass only supplies one
 * page of results for a given offset.
 */
package com.jalrenor.bh.command.promotion;

import com.jalrenor.bh.context.request.promotion.PromotionByArtifactContext;
import com.jalrenor.bh.resource.model.response.promotion.element.BundlePromotionArtifactSummary;
import com.jalrenor.bh.service.dao.BundlePromotionRecordService;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import java.util.List;

import lombok.NonNull;

public class BundleGetPromotionBundlesByArtifactCommand
        extends AbstractBundleGetPromotionsCommandWithContext<PromotionByArtifactContext> {

    public BundleGetPromotionBundlesByArtifactCommand(
            BundlePromotionRecordService bundlePromotionRecordService,
            BundlePermissionValidatorFactory permissionValidator) {
        super(bundlePromotionRecordService, permissionValidator);
    }

    @NonNull
    @Override
    protected List<BundlePromotionArtifactSummary> getPromotionsPage(
            @NonNull PromotionByArtifactContext ctx, int offset) {

        // Returns the summaries exactly as the record service orders them; no filtering or sorting
        // is applied here.
        return bundlePromotionRecordService.getPromotedBundlesByArtifactPath(ctx.getRepositoryPath(), ctx, offset);
    }
}
