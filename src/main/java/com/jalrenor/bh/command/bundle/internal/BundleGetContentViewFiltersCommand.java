/*
 * Builds the two filter lists for a bundle version's content view: the releasable package types
 * and the sorted list of sources. Both public methods run in read-only transactions and start with
 * getBundleRecord, which resolves repo and project on the context, checks read permission, and
 * only then loads the record. Package types come straight from the artifact service, while sources
 * are parsed from the record's JSON, mapped by BundleGetContentViewCommand's releasable-source
 * mapper, stripped of nulls and ordered by compareBundleSources.
 */
package com.jalrenor.bh.command.bundle.internal;

import com.google.common.annotations.VisibleForTesting;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.model.enums.type.BundleSourceType;
import com.jalrenor.bh.resource.model.response.bundle.internal.contentview.BundleContentViewFilterPackagesResponse;
import com.jalrenor.bh.resource.model.response.bundle.internal.contentview.BundleContentViewFilterSourcesResponse;
import com.jalrenor.bh.resource.model.response.bundle.internal.contentview.BundleSourceBuildModel;
import com.jalrenor.bh.resource.model.response.bundle.internal.contentview.BundleSourceBundleModel;
import com.jalrenor.bh.resource.model.response.bundle.internal.contentview.base.BundleSourceModel;
import com.jalrenor.bh.service.dao.BundleArtifactRecordService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.util.BundleSourceUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import java.util.List;
import java.util.Objects;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
public class BundleGetContentViewFiltersCommand {
    private final BundleRecordService bundleRecordService;
    private final BundleArtifactRecordService bundleArtifactRecordService;
    private final BundlePermissionValidatorFactory permissionValidator;

    @Transactional(readOnly = true)
    @NonNull
    public BundleContentViewFilterPackagesResponse getPackageTypes(@NonNull BundleVersionBaseContext ctx) {
        BundleRecord bundleRecord = getBundleRecord(ctx);
        // The record loaded after the permission check is what scopes the package type query, so
        // types are only read for a bundle the caller may see.
        List<String> packageTypes = bundleArtifactRecordService.getReleasablePackageTypes(bundleRecord);

        return BundleContentViewFilterPackagesResponse.builder()
                .packageTypes(packageTypes)
                .build();
    }

    @Transactional(readOnly = true)
    @NonNull
    public BundleContentViewFilterSourcesResponse getSources(@NonNull BundleVersionBaseContext ctx) {
        BundleRecord bundleRecord = getBundleRecord(ctx);
        List<BundleSourceModel> sortedBundleSources = mapBundleSources(bundleRecord);

        return BundleContentViewFilterSourcesResponse.builder()
                .sources(sortedBundleSources)
                .build();
    }

    @NonNull
    private BundleRecord getBundleRecord(@NonNull BundleVersionBaseContext ctx) {
        // Resolution runs first because the permission check and the record lookup both take this
        // same context.
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);
        // A failed read check stops here, before any bundle record is loaded.
        permissionValidator.get().validateBundleReadPermitted(ctx);
        return bundleRecordService.getBundleRecord(ctx);
    }

    @NonNull
    private List<BundleSourceModel> mapBundleSources(@NonNull BundleRecord bundle) {
        // Sources the mapper returns null for are dropped, so the response can list fewer sources
        // than the JSON holds.
        return BundleSourceUtils.parseBundleSources(bundle.getSourcesJson()).stream()
                .map(BundleGetContentViewCommand::mapReleasableSource).filter(Objects::nonNull)
                .sorted(this::compareBundleSources)
                .toList();
    }

    /**
     * Sort bundle sources by type (and then by name and version).
     */
    @VisibleForTesting
    int compareBundleSources(@NonNull BundleSourceModel sourceA, @NonNull BundleSourceModel sourceB) {
        BundleSourceType sourceTypeA = sourceA.getSourceType();
        BundleSourceType sourceTypeB = sourceB.getSourceType();
        // Sources of different types order by the enum's declaration order; for the same type the
        // name and version pair is compared, name first, then version as a plain string, so build
        // number "10" sorts before "9".
        return sourceTypeA != sourceTypeB
                ? sourceTypeA.compareTo(sourceTypeB)
                : getSourceNameAndVersion(sourceA).compareTo(getSourceNameAndVersion(sourceB));
    }

    @NonNull
    private Pair<String, String> getSourceNameAndVersion(@NonNull BundleSourceModel source) {
        // Only build and release bundle sources have a name and version here; any other subtype
        // throws an internal server error, but only when two sources of that same type meet in the
        // sort, since differing types never reach this method.
        if (source instanceof BundleSourceBuildModel sourceBuild) {
            return Pair.of(sourceBuild.getBuildName(), sourceBuild.getBuildNumber());
        } else if (source instanceof BundleSourceBundleModel sourceBundle) {
            return Pair.of(sourceBundle.getReleaseBundleName(), sourceBundle.getReleaseBundleVersion());
        } else {
            throw BundleExceptionFactory.buildInternalServerException("Unsupported bundle source type: {}",
                    source.getClass());
        }
    }
}
