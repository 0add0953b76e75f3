/*
 * Returns a bundle version's build dependencies. Before reading, it runs the same sequence as the
 * version descriptor command: resolve the context, require read permission, then validate that the
 * manifest exists.
 */
package com.jalrenor.bh.command.bundle;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.bundle.BundleVersionGetContext;
import com.jalrenor.bh.resource.model.response.bundle.descriptor.BundleBuildDependenciesModel;
import com.jalrenor.bh.service.BundleDescriptorService;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.validator.BundlePathValidator;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import lombok.AllArgsConstructor;
import lombok.NonNull;

/**
 * Bundle getting version build dependencies.
 */
@AllArgsConstructor
public class BundleGetVersionDependenciesCommand {

    private final BundleDescriptorService bundleDescriptorService;
    private final BundlePathValidator bundlePathValidator;
    private final BundlePermissionValidatorFactory permissionValidator;

    @NonNull
    public BundleBuildDependenciesModel get(@NonNull BundleVersionGetContext ctx) throws BundleException {
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);
        permissionValidator.get().validateBundleReadPermitted(ctx);
        // The existence check follows the permission check, so a caller without read permission
        // fails before any manifest lookup takes place.
        bundlePathValidator.validateBundleManifestExistence(ctx);

        return bundleDescriptorService.getBundleBuildDependencies(ctx);
    }
}
