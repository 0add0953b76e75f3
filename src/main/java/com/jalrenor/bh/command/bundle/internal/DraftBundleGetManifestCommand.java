/*
 * Returns a draft bundle's manifest after resolving the repository and project on the context and
 * then checking read permission, so the manifest service is reached only when the permission check
 * completes without throwing.
 */
package com.jalrenor.bh.command.bundle.internal;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.model.manifest.BundleManifest;
import com.jalrenor.bh.service.manifest.BundleManifestService;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import lombok.AllArgsConstructor;
import lombok.NonNull;

@AllArgsConstructor
/**
 * Command for retrieving a draft release bundle's manifest
 */
public class DraftBundleGetManifestCommand {

    private final BundleManifestService bundleManifestService;
    private final BundlePermissionValidatorFactory bundlePermissionValidatorFactory;

    @NonNull
    public BundleManifest get(@NonNull BundleVersionBaseContext ctx) throws BundleException {
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);
        bundlePermissionValidatorFactory.get().validateBundleReadPermitted(ctx);
        return bundleManifestService.getDraftBundleManifest(ctx);
    }
}
