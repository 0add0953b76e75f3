package com.jalrenor.bh.command.bundle.internal;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.resource.model.response.bundle.GetBundleCurrentPromotionEnvironmentResponse;
import com.jalrenor.bh.resource.model.response.bundle.internal.BundleVersionModel;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import java.util.List;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class BundleGetCurrentPromotionEnvCommand {

    private final BundleRecordService bundleRecordService;
    private final BundleGetVersionsInternalCommand getVersionsInternalCommand;
    private final BundlePermissionValidatorFactory permissionValidator;

    /**
     * Get the current promotion environment of the specified bundle.
     *
     * @param ctx Context that contains required information to get bundle's current promotion env
     * @return response in a data object which carries information about bundle's current promotion env
     * @throws BundleException generic exception class
     */
    public @NonNull GetBundleCurrentPromotionEnvironmentResponse getEnv(@NonNull BundleVersionBaseContext ctx) throws BundleException {
        // Repo and project are resolved first because the permission check and the record lookup
        // below read them from ctx.
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);

        // Check user has bundle read permissions
        permissionValidator.get().validateBundleReadPermitted(ctx);
        BundleRecord bundleRecord = bundleRecordService.getBundleRecord(ctx);
        // A one-element list is passed, so the first entry is the only one of interest.
        List<BundleVersionModel> bundleVersions = getVersionsInternalCommand.getBundlePromotionData(ctx.getProjectKey(),
                List.of(bundleRecord));
        // getFirst throws NoSuchElementException if no promotion data comes back.
        BundleVersionModel firstVersion = bundleVersions.getFirst();
        String currEnv = firstVersion.getCurrentPromotionEnvironment();
        // A null environment becomes an empty string, so the response never carries null.
        return GetBundleCurrentPromotionEnvironmentResponse.builder()
                .currentPromotionEnvironment(currEnv == null ? "" : currEnv)
                .build();
    }
}
