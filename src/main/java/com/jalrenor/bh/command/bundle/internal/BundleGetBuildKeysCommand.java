/*
 * Lists the build keys behind a bundle version. get resolves repo and project on the context,
 * marks the request by the bundle's stored origin and checks read permission, in that order. It
 * then loads the bundle record and parses its sources JSON. Only BUILDS sources are kept, and each
 * gives just its first build. That build becomes a BuildKey with repository, name, number and
 * start time.
 */
package com.jalrenor.bh.command.bundle.internal;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.model.enums.type.BundleSourceType;
import com.jalrenor.bh.model.manifest.model.predicate.BundlePredicateSourceBuild;
import com.jalrenor.bh.resource.model.response.build.BuildKey;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.util.ApplicationContextUtils;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.util.BundleSourceUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NonNull;

@AllArgsConstructor
public class BundleGetBuildKeysCommand {
    private final BundleRecordService bundleRecordService;
    private final BundlePermissionValidatorFactory permissionValidator;

    @NonNull
    public List<BuildKey> get(
            @NonNull BundleVersionBaseContext ctx) throws BundleException {
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);
        // The origin lookup reads repository key, bundle name and version from ctx, so it runs
        // after resolution.
        resolveThreadMarkerIfNeeded(ctx);

        // Throws before the bundle record is read when read access is not permitted.
        permissionValidator.get().validateBundleReadPermitted(ctx);
        BundleRecord record = bundleRecordService.getBundleRecord(ctx);
        return
                BundleSourceUtils.parseBundleSources(
                                record.getSourcesJson())
                        .stream()
                        .filter(source -> source.getSourceType() == BundleSourceType.BUILDS)
                        .map(source -> source.getBuilds().getFirst())
                        .map(this::mapBuildKey)
                        .toList();
    }

    @NonNull
    public BuildKey mapBuildKey(
            @NonNull BundlePredicateSourceBuild sourceBuild) {
        return BuildKey.builder()
                .repoKey(sourceBuild.getBuildRepository())
                .name(sourceBuild.getBuildName())
                .number(sourceBuild.getBuildNumber())
                .started(sourceBuild.getBuildStarted())
                .build();
    }

    private void resolveThreadMarkerIfNeeded(
            @NonNull BundleVersionBaseContext ctx) {
        var responseOrigin = bundleRecordService.getBundleOrigin(
                ctx.getRepositoryKey(),
                ctx.getReleaseBundleName(),
                ctx.getReleaseBundleVersion());

        // Marks the current request as an app-trust request or not, according to the origin stored
        // for the bundle.
        ApplicationContextUtils.markAppTrustRequestByOrigin(responseOrigin);
    }
}
