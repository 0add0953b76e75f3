/*
 * Returns the package versions pulled from a bundle. The bundle's repository and project are
 * resolved on the context first, then read permission is checked, and only then does the package
 * service run. The whole call runs in a read-only transaction.
 */
package com.jalrenor.bh.command.bundle.internal;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.bundle.internal.BundlePackageGetContext;
import com.jalrenor.bh.resource.model.response.bundle.internal.packageview.BundlePackageVersionsModel;
import com.jalrenor.bh.service.BundlePackageService;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.springframework.transaction.annotation.Transactional;

/**
 * Get the packages versions pulled from a given bundle.
 */
@AllArgsConstructor
public class BundleGetPackageVersionsCommand {
    private final BundlePackageService bundlePackageService;
    private final BundlePermissionValidatorFactory bundlePermissionValidatorFactory;

    @Transactional(readOnly = true)
    @NonNull
    public BundlePackageVersionsModel get(@NonNull BundlePackageGetContext ctx) throws BundleException {
        // validations
        // read release permitted
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);
        // The check runs after resolution, so it sees the resolved repository and project. The
        // package lookup is reached only once this call returns.
        bundlePermissionValidatorFactory.get().validateBundleReadPermitted(ctx);
        return bundlePackageService.getBundlePackageVersions(ctx);
    }
}
