/*
 * Creates a signed extension on an existing release bundle version. The create method first fills
 * in the extension name, the signing key name and the bundle repository and project on the
 * context. It then checks the name prefix and read and annotate permissions, requires the version
 * path to exist and the extension path not to, and hands off to the extension service, which
 * returns the signature envelope. Every step runs in one transaction, and any check that throws
 * stops the call before the service is reached.
 */
package com.jalrenor.bh.command.extension;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.extension.BundleExtensionCreateContext;
import com.jalrenor.bh.resource.model.request.extension.CreateExtensionRequest;
import com.jalrenor.bh.service.BundleConfigService;
import com.jalrenor.bh.service.BundleExtensionService;
import com.jalrenor.bh.service.BundleRepositoryService;
import com.jalrenor.bh.util.BundlePathUtils;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.validator.BundleExtensionValidator;
import com.jalrenor.bh.validator.BundlePathValidator;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidator;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.jfrog.security.crypto.signing.dsse.model.Envelope;
import org.springframework.transaction.annotation.Transactional;

@AllArgsConstructor
public class BundleCreateExtensionCommand {

    private final BundleExtensionService bundleExtensionService;
    private final BundleRepositoryService bundleRepositoryService;
    private final BundleConfigService bundleConfigService;
    private final BundlePermissionValidator bundlePermissionValidator;
    private final BundlePathValidator bundlePathValidator;

    /**
     * Create extension
     *
     * @param ctx     extension create context
     * @param request create request
     * @return signature
     * @throws BundleException on errors processing the operation
     */
    @Transactional
    @NonNull
    public Envelope create(@NonNull BundleExtensionCreateContext ctx, @NonNull CreateExtensionRequest request) throws BundleException {
        // The resolve steps run first because the checks and path builders below work on the
        // context they fill in.
        BundleExtensionService.resolveExtensionName(ctx);
        bundleConfigService.resolveSigningKeyName(ctx);
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);
        BundleExtensionValidator.validateExtensionNamePrefix(ctx);
        bundlePermissionValidator.validateBundleReadPermitted(ctx);
        bundlePermissionValidator.validateBundleAnnotatePermitted(ctx);
        // The version must already exist and the extension path must not, so creating the same
        // extension a second time is stopped here rather than reaching the service.
        bundlePathValidator.validatePathExistence(BundlePathUtils.buildBundleVersionPath(ctx));
        bundlePathValidator.validatePathNonExistence(BundlePathUtils.buildBundleExtensionPath(ctx));
        return bundleExtensionService.createExtensionWithSignature(ctx, request);
    }
}
