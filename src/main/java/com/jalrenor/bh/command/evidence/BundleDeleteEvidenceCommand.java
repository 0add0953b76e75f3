/*
 * Deletes the evidence chosen by the context's selector for a release bundle. It runs the evidence
 * permission check and resolves the bundle's repository and project, then asks the deletion
 * service to remove the evidence. Evidence that is not found is only logged at debug level, so
 * deleting absent evidence succeeds quietly.
 */
package com.jalrenor.bh.command.evidence;

import com.jalrenor.bh.acl.error.BundleNotFoundException;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.evidence.BundleSelectorBaseContext;
import com.jalrenor.bh.service.BundleDeletionService;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.validator.permissions.BundleEvidencePermissionValidator;

import java.beans.ConstructorProperties;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.transaction.annotation.Transactional;

@Slf4j
@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties(
    {"bundleDeletionService",
    "bundleEvidencePermissionValidator"}))
public class BundleDeleteEvidenceCommand {
    private final BundleDeletionService bundleDeletionService;
    private final BundleEvidencePermissionValidator bundleEvidencePermissionValidator;

    @Transactional
    public void delete(@NonNull BundleSelectorBaseContext ctx) throws BundleException {
        bundleEvidencePermissionValidator.validateEvidenceReadPermitted();
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);
        try {
            bundleDeletionService.deleteEvidence(ctx);
        } catch (BundleNotFoundException e) {
            log.debug("Not found evidence={}, bundle={}, version={} to delete", ctx.getSelector(), ctx.getReleaseBundleName(),
                ctx.getReleaseBundleVersion());
        }
    }
}
