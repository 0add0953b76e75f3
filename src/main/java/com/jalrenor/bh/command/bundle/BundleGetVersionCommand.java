/*
 * Returns a version's descriptor paired with its stored Xray SHA-256. It resolves the context,
 * requires read permission, and checks that the manifest exists, in that order, before reading. An
 * absent digest does not fail the request.
 */
package com.jalrenor.bh.command.bundle;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.bundle.BundleVersionGetContext;
import com.jalrenor.bh.resource.model.response.bundle.descriptor.BundleDescriptorModel;
import com.jalrenor.bh.resource.model.response.bundle.descriptor.BundleDescriptorModelWithSha256;
import com.jalrenor.bh.service.BundleDescriptorService;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.validator.BundlePathValidator;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.NonNull;

/**
 * Bundle getting version description.
 */
@AllArgsConstructor
public class BundleGetVersionCommand {

    private final BundleDescriptorService bundleDescriptorService;
    private final BundlePathValidator bundlePathValidator;
    private final BundlePermissionValidatorFactory permissionValidator;

    @NonNull
    public BundleDescriptorModelWithSha256 get(@NonNull BundleVersionGetContext ctx) throws BundleException {
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);
        permissionValidator.get().validateBundleReadPermitted(ctx);
        bundlePathValidator.validateBundleManifestExistence(ctx);
        BundleDescriptorModel descriptor = bundleDescriptorService.getBundleDescriptor(ctx);
        // Uses the Optional-returning stored lookup, unlike the head-version command's
        // getBundleXraySha256, which returns a String.
        Optional<String> sha256 = bundleDescriptorService.getStoredBundleXraySha256(ctx);
    
        // An empty Optional becomes null in the response model, so consumers must treat the digest
        // field as optional.
        return new BundleDescriptorModelWithSha256(descriptor, sha256.orElse(null));
    }
}
