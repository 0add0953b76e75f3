/*
 * Returns a bundle's evidence to a reader. It resolves the bundle's repository and project, then
 * checks bundle read permission through a validator obtained from the factory on each call. It
 * reads the evidence statement and returns only its predicate type and predicate, leaving out the
 * subjects and other statement fields. No transaction is declared here.
 */
package com.jalrenor.bh.command.evidence;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.evidence.BundleSelectorBaseContext;
import com.jalrenor.bh.model.manifest.model.InTotoStatement;
import com.jalrenor.bh.resource.model.response.evidence.GetBundleEvidenceResponse;
import com.jalrenor.bh.service.manifest.BundleManifestService;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import java.beans.ConstructorProperties;
import java.util.Map;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties(
    {"bundleManifestService",
    "bundlePermissionValidatorFactory"}))
public class BundleGetEvidenceCommand {
    private final BundleManifestService bundleManifestService;
    private final BundlePermissionValidatorFactory bundlePermissionValidatorFactory;

    @NonNull
    public GetBundleEvidenceResponse get(@NonNull BundleSelectorBaseContext ctx) throws BundleException {
        // Resolution runs before the permission check because the validator is given the same ctx.
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);
        bundlePermissionValidatorFactory.get().validateBundleReadPermitted(ctx);
        InTotoStatement<Map<Object, Object>> evidence = this.bundleManifestService.readEvidencePayload(ctx);
        return GetBundleEvidenceResponse.builder()
            .predicateType(evidence.getPredicateType())
            .predicate(evidence.getPredicate())
            .build();
    }
}
