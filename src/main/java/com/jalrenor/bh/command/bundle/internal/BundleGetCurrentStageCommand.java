/*
 * Returns the stage of a bundle version's most recent promotion, after resolving repo and project
 * on the context and checking read permission, in that order. A version that was never promoted
 * gets an empty string instead of null.
 */
package com.jalrenor.bh.command.bundle.internal;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.dao.record.PromotionRecord;
import com.jalrenor.bh.resource.model.response.bundle.GetBundleCurrentStageResponse;
import com.jalrenor.bh.service.dao.BundlePromotionRecordService;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class BundleGetCurrentStageCommand {
    private final BundlePromotionRecordService promotionRecordService;
    private final BundlePermissionValidatorFactory permissionValidator;

    public @NonNull GetBundleCurrentStageResponse get(@NonNull BundleVersionBaseContext ctx) throws BundleException {
        // The permission check below reads the same context, so resolution must come first.
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);
        permissionValidator.get().validateBundleReadPermitted(ctx);
        return GetBundleCurrentStageResponse.builder().currentPromotionEnvironment(getCurrentStage(ctx)).build();
    }

    @NonNull
    private String getCurrentStage(@NonNull BundleVersionBaseContext ctx) {
        // If there is no last record, or its stage is null, map leaves the Optional empty and the
        // result falls back to "".
        return promotionRecordService.getPromotionLastRecord(ctx)
            .map(PromotionRecord::getStage)
            .orElse("");
    }
}
