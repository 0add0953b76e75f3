/*
 * Returns the DSSE signing envelope of a bundle version's manifest. It resolves the context and
 * requires read permission before the read. It calls no path validator, unlike the descriptor and
 * dependency commands.
 */
package com.jalrenor.bh.command.bundle;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.service.manifest.BundleManifestService;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.jfrog.security.crypto.signing.dsse.model.Envelope;

/**
 * Retrieve the {@link Envelope} of the release bundle version.
 */
@AllArgsConstructor
public class BundleGetSignatureCommand {
    private final BundleManifestService bundleManifestService;
    private final BundlePermissionValidatorFactory bundlePermissionValidatorFactory;

    @NonNull
    public Envelope get(@NonNull BundleVersionBaseContext ctx) throws BundleException{
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);
        bundlePermissionValidatorFactory.get().validateBundleReadPermitted(ctx);
        // Reached only after the permission check has passed. The envelope comes straight from the
        // manifest service without further processing.
        return bundleManifestService.readBundleManifestEnvelope(ctx);
    }

}
