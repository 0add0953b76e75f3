/*
 * Returns a stored extension of a release bundle version. The extension name and the bundle
 * repository and project are resolved on the context first, then read permission is checked before
 * the extension service loads the extension.
 */
package com.jalrenor.bh.command.extension;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.extension.BundleExtensionBaseContext;
import com.jalrenor.bh.model.extension.BundleExtension;
import com.jalrenor.bh.service.BundleExtensionService;
import com.jalrenor.bh.service.BundleRepositoryService;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidator;

import lombok.AllArgsConstructor;
import lombok.NonNull;

@AllArgsConstructor
public class BundleGetExtensionCommand {

    private final BundleExtensionService bundleExtensionService;
    private final BundleRepositoryService bundleRepositoryService;
    private final BundlePermissionValidator bundlePermissionValidator;

    /**
     * Get extension
     *
     * @param ctx extension base context
     * @return extension
     * @throws BundleException on errors processing the operation
     */
    @NonNull
    public BundleExtension get(@NonNull BundleExtensionBaseContext ctx) throws BundleException {
        BundleExtensionService.resolveExtensionName(ctx);
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);
        // Read permission alone is enough here, whereas creating an extension also requires
        // annotate permission.
        bundlePermissionValidator.validateBundleReadPermitted(ctx);
        return bundleExtensionService.readExtension(ctx);
    }
}
