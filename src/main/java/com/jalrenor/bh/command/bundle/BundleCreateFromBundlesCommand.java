/*
 * Creates a bundle version from existing release bundles and is allowed only with an Enterprise or
 * Enterprise Plus entitlement. Each source bundle first has its repository and project resolved,
 * then read permission is checked for that project, then its manifest path must exist. Only after
 * every bundle passes these checks is creation handed to the base command, which collects items
 * from all the source bundles.
 */
package com.jalrenor.bh.command.bundle;

import com.jalrenor.bh.acl.error.BundleNotSupportedException;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.command.bundle.create.BundleCreateBaseCommand;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.resource.model.request.bundle.CreateBundleRequest;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputBundle;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputBundles;
import com.jalrenor.bh.resource.model.response.bundle.CreateBundleResponse;
import com.jalrenor.bh.service.BundleCollectionService;
import com.jalrenor.bh.service.BundleEntitlementService;
import com.jalrenor.bh.service.BundleRepositoryService;
import com.jalrenor.bh.util.BundlePathUtils;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.validator.BundlePathValidator;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidator;

import java.util.List;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Creation of Bundle from Bundles command implementation.
 */
@RequiredArgsConstructor
public class BundleCreateFromBundlesCommand {

    private final BundleCreateBaseCommand bundleCreateBaseCommand;
    private final BundleCollectionService bundleCollectionService;
    private final BundleRepositoryService bundleRepositoryService;
    private final BundlePermissionValidator bundlePermissionValidator;
    private final BundlePathValidator bundlePathValidator;
    private final BundleEntitlementService bundleEntitlementService;

    @NonNull
    public CreateBundleResponse create(@NonNull BundleVersionCreateContext ctx,
                                       @NonNull CreateBundleRequest<BundleInputBundles> request) throws BundleException {
        // The license check comes first, so nothing is resolved or validated on a lower tier.
        if (!bundleEntitlementService.isEnterpriseOrEnterprisePlus()) {
            throw new BundleNotSupportedException("Creation from Release Bundles is available starting from Enterprise license");
        }

        // An empty list passes every check below and reaches the base command unchanged.
        List<BundleInputBundle> inputBundles = request.getSource().getReleaseBundles();
        // Resolve the repository key of each source bundle
        inputBundles.forEach(BundleProjectUtils::resolveBundleRepoAndProject);
        // This runs after resolution because the permission check uses the project key that
        // resolution fills in. The first bundle that fails stops the loop with its exception.
        inputBundles.forEach(inputBundle -> bundlePermissionValidator.validateBundleReadPermitted(inputBundle, inputBundle.getProjectKey()));
        validateSourceReleaseBundlesExistence(inputBundles);

        return bundleCreateBaseCommand.create(ctx, request,
                () -> bundleCollectionService.collectBundleSourceItemsByBundles(inputBundles));
    }

    /**
     * Builds each bundle's manifest file path and requires it to exist, so a missing source bundle
     * is rejected before creation starts.
     */
    private void validateSourceReleaseBundlesExistence(@NonNull List<BundleInputBundle> inputBundles) throws BundleException {
        inputBundles.stream()
                .map(BundlePathUtils::buildBundleManifestFilePath)
                .forEach(bundlePathValidator::validatePathExistence);
    }
}
