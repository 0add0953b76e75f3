/*
 * Returns the signature envelope of an extension instead of its content. It follows the same steps
 * as reading an extension: resolve the extension name, resolve the bundle repository and project,
 * check read permission, then ask the extension service for the signature.
 */
package com.jalrenor.bh.command.extension;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.extension.BundleExtensionBaseContext;
import com.jalrenor.bh.service.BundleExtensionService;
import com.jalrenor.bh.service.BundleRepositoryService;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidator;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.jfrog.security.crypto.signing.dsse.model.Envelope;

@AllArgsConstructor
public class BundleGetExtensionSignatureCommand {

    private final BundleExtensionService bundleExtensionService;
    private final BundleRepositoryService bundleRepositoryService;
    private final BundlePermissionValidator bundlePermissionValidator;

    /**
     * Get signature
     *
     * @param ctx extension base context
     * @return signature
     * @throws BundleException on errors processing the operation
     */
    @NonNull
    public Envelope get(@NonNull BundleExtensionBaseContext ctx) throws BundleException {
        BundleExtensionService.resolveExtensionName(ctx);
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);
        bundlePermissionValidator.validateBundleReadPermitted(ctx);
        // No extension name prefix check is made on this read path, unlike create and delete.
        return bundleExtensionService.readExtensionSignature(ctx);
    }
}
