/*
 * Looks up the latest released version for each requested bundle name, then keeps only the
 * versions the caller may read. The response holds the remaining list and its size. The context's
 * repository and project are resolved first, before the record lookup and the log line use it. The
 * permission check takes each version's own repository key and bundle name, but the project key
 * comes from the request context.
 */
package com.jalrenor.bh.command.bundle.internal;

import com.jalrenor.bh.context.request.bundle.BundleLatestReleasedVersionsContext;
import com.jalrenor.bh.resource.model.request.internal.LatestReleasedVersionsRequest;
import com.jalrenor.bh.resource.model.response.bundle.GetLatestReleasedBundleVersionsResponse;
import com.jalrenor.bh.resource.model.response.bundle.element.LatestReleasedBundleVersion;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidator;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

/**
 * Retrieve the latest released bundle versions for a list of bundle names.
 * Only versions the user has READ permission for are returned.
 */
@Slf4j
@AllArgsConstructor
public class BundleGetLatestReleasedVersionsCommand {

    private final BundleRecordService bundleRecordService;
    private final BundlePermissionValidatorFactory permissionValidator;

    @NonNull
    public GetLatestReleasedBundleVersionsResponse get(
        @NonNull BundleLatestReleasedVersionsContext ctx,
        @NonNull LatestReleasedVersionsRequest request) {

        // Must run before the log line reads ctx.getRepositoryKey() and before the record service
        // receives ctx.
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);

        log.info("Retrieving latest released bundle versions of repo {} with names {}",
            ctx.getRepositoryKey(), request.getReleaseBundleNames());

        List<LatestReleasedBundleVersion> latestReleasedBundleVersions =
            bundleRecordService.getLatestReleasedBundleVersions(ctx, request.getReleaseBundleNames());
        // Filtering happens after the query, so the lookup itself is not narrowed by permissions.
        List<LatestReleasedBundleVersion> permittedVersions = filterReadPermitted(ctx, latestReleasedBundleVersions);

        // Both counts are logged, so the gap between found and readable versions shows up in the
        // logs.
        log.info("Successfully retrieved latest released bundle versions: {}, total bundle versions: {} (permitted: {})",
            request.getReleaseBundleNames(), latestReleasedBundleVersions.size(), permittedVersions.size());

        // The total is the permitted count, not the raw count. For example, if 5 versions are
        // found and 2 are readable, the total is 2 while the log shows 5 and 2.
        return GetLatestReleasedBundleVersionsResponse.builder()
            .latestReleasedBundleVersions(permittedVersions)
            .total(permittedVersions.size())
            .build();
    }

    /** Returns only versions for which the user has READ access. */
    @NonNull
    private List<LatestReleasedBundleVersion> filterReadPermitted(
            @NonNull BundleLatestReleasedVersionsContext ctx,
            @NonNull List<LatestReleasedBundleVersion> versions) {
        // One validator is obtained per call and reused for every version in the stream.
        BundlePermissionValidator validator = permissionValidator.get();

        // Stream.toList returns an unmodifiable list. An empty input gives an empty list, with no
        // permission checks made.
        return versions.stream()
            .filter(version -> validator.isBundleReadPermitted(version.getRepositoryKey(), version.getBundleName(),
                ctx.getProjectKey()))
            .toList();
    }
}
