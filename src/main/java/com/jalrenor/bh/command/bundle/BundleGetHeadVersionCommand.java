/*
 * Returns the getBundleXraySha256 value for a bundle version. It first resolves the context, then
 * requires read permission, then validates that the manifest exists. Because of that order, a
 * caller without read permission fails before the existence check or the lookup runs.
 */
package com.jalrenor.bh.command.bundle;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.service.BundleDescriptorService;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.validator.BundlePathValidator;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import lombok.AllArgsConstructor;
import lombok.NonNull;

/**
 * Bundle getting release head version.
 */
@AllArgsConstructor
public class BundleGetHeadVersionCommand {

    private final BundleDescriptorService bundleDescriptorService;
    private final BundlePathValidator pathValidator;
    private final BundlePermissionValidatorFactory permissionValidator;

    @NonNull
    public String getBundleXraySha256(@NonNull BundleVersionBaseContext ctx) throws BundleException {
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);
        permissionValidator.get().validateBundleReadPermitted(ctx);
        // Runs after the permission check, so only a permitted caller reaches the manifest
        // existence validation.
        pathValidator.validateBundleManifestExistence(ctx);

        return bundleDescriptorService.getBundleXraySha256(ctx);
    }
}
