/*
 * Lists the release bundle names related to a build. It defaults the build repository, checks that
 * the caller may read that build's path, then asks the config service for the bundles linked to
 * the build in that repository.
 */
package com.jalrenor.bh.command.util;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.resource.model.response.util.BundleBuildRelationResponse;
import com.jalrenor.bh.service.BundleConfigService;
import com.jalrenor.bh.util.BundlePathUtils;
import com.jalrenor.bh.validator.permissions.BundleSourcesPermissionValidator;

import jakarta.annotation.Nullable;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
public class BundleGetBuildRelationCommand {

    private final BundleConfigService bundleConfigService;
    private final BundleSourcesPermissionValidator bundleSourcesPermissionValidator;

    @NonNull
    public BundleBuildRelationResponse get(@NonNull String buildName, @Nullable String buildRepo) throws BundleException {
        // A null, empty or whitespace-only repository falls back to "artifactory-build-info", and
        // that one value is used for both the permission path and the lookup.
        buildRepo = StringUtils.isBlank(buildRepo) ? "artifactory-build-info" : buildRepo;
        // The check comes before the lookup, so a failed check stops the method before any bundle
        // names are read.
        bundleSourcesPermissionValidator.validateBuildReadPermitted(BundlePathUtils.buildBuildNamePath(buildName, buildRepo));
        List<String> bundleNames = bundleConfigService.getBundleBuildRelations(buildName, buildRepo);
        return BundleBuildRelationResponse
                .builder()
                .releaseBundleNames(bundleNames)
                .build();
    }
}
