/*
 * Returns the packages pulled from a bundle. The bundle's repository and project are resolved on
 * the context, read permission is checked against that resolved context, and then the package
 * service runs. Unlike the package-versions lookup, this call has no transactional annotation.
 */
package com.jalrenor.bh.command.bundle.internal;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.resource.model.response.bundle.internal.packageview.BundlePackagesModel;
import com.jalrenor.bh.service.BundlePackageService;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import lombok.AllArgsConstructor;
import lombok.NonNull;

/**
 * Retrieve packages pulled from a given bundle.
 */
@AllArgsConstructor
public class BundleGetPackagesCommand {
    private final BundlePackageService bundlePackageService;
    private final BundlePermissionValidatorFactory bundlePermissionValidatorFactory;

    @NonNull
    public BundlePackagesModel get(@NonNull BundleVersionBaseContext ctx) throws BundleException {
        // validations
        // read release permitted
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);
        // The lookup below is reached only after this check returns, so the order of these two
        // calls must stay as it is.
        bundlePermissionValidatorFactory.get().validateBundleReadPermitted(ctx);
        return bundlePackageService.getBundlePackages(ctx);
    }
}
