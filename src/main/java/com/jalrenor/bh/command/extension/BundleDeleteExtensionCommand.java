/*
 * Deletes an extension from a release bundle version, with the deletion done by the deletion
 * service. The extension name and the bundle repository and project are resolved on the context
 * before delete permission and the name prefix are checked. A not-found result from the service
 * ends the call quietly.
 */
package com.jalrenor.bh.command.extension;

import com.jalrenor.bh.acl.error.BundleNotFoundException;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.extension.BundleExtensionBaseContext;
import com.jalrenor.bh.service.BundleDeletionService;
import com.jalrenor.bh.service.BundleExtensionService;
import com.jalrenor.bh.service.BundleRepositoryService;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.validator.BundleExtensionValidator;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidator;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.transaction.annotation.Transactional;

/**
 * Deletes all resources of the Bundle extension in the specified release bundle version.
 * Tolerate on non-existing ones like idempotent delete.
 */
@AllArgsConstructor
@Slf4j
public class BundleDeleteExtensionCommand {

    private final BundleDeletionService bundleDeletionService;
    private final BundleRepositoryService bundleRepositoryService;
    private final BundlePermissionValidator bundlePermissionValidator;

    /**
     * Delete extension
     *
     * @param ctx extension base context
     * @throws BundleException on errors processing the operation
     */
    @Transactional
    public void delete(@NonNull BundleExtensionBaseContext ctx) throws BundleException {
        BundleExtensionService.resolveExtensionName(ctx);
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);
        // Permission is checked before the prefix, so when both would fail the caller sees the
        // permission error.
        bundlePermissionValidator.validateBundleDeletePermitted(ctx);
        BundleExtensionValidator.validateExtensionNamePrefix(ctx);
        try {
            // Only BundleNotFoundException is caught here and logged at debug level; any other
            // BundleException from the deletion still propagates to the caller.
            bundleDeletionService.deleteExtension(ctx);
        } catch (BundleNotFoundException e) {
            log.debug("Not found extension={}, bundle={}, version={} to delete", ctx.getExtension(), ctx.getReleaseBundleName(), ctx.getReleaseBundleVersion());
        }
    }
}
