package com.jalrenor.bh.command.bundle;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.resource.model.response.common.GetExistsResponse;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Reports whether a release bundle version exists, after a read permission check.
 */
@RequiredArgsConstructor
public class BundleGetExistsCommand {

    private final BundleRecordService bundleRecordService;
    private final BundlePermissionValidatorFactory permissionValidator;

    /**
     * Checks whether the Release Bundle version exists.
     *
     * @param ctx the command parameters
     *
     * @return the GetExistsResponse details in a response
     *
     * @throws BundleException if the check fails
     */
    @NonNull
    public GetExistsResponse get(@NonNull final BundleVersionBaseContext ctx) throws BundleException {
        // Repo and project must be resolved before the permission check and the lookup.
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);

        // Validate the user has permission to read the bundle.
        this.permissionValidator.get().validateBundleReadPermitted(ctx);

        // The version exists if its record is found and it is not overridable.
        boolean exists = this.bundleRecordService.getBundleRecordOptional(ctx)
                .map(record -> !this.bundleRecordService.isBundleVersionOverridable(record))
                .orElse(false);
        return GetExistsResponse.builder().exists(exists).build();
    }
}
