/*
 * Builds one page of a bundle version's content view. Each releasable becomes a row with package
 * type, download path, name, version, evidence flag, package id, source and owner, and the total
 * count goes alongside. Inside a read-only transaction, get resolves repo and project, checks read
 * permission and loads the bundle record, its evidence and its sources keyed by id. It fetches the
 * page of releasables and maps their owning applications. Each releasable is then mapped on its
 * own against these shared lookups. The total comes from a separate count query with the same
 * filter, so it counts all matches, not just the page.
 */
package com.jalrenor.bh.command.bundle.internal;

import com.jalrenor.bh.context.request.bundle.internal.BundleContentViewGetContext;
import com.jalrenor.bh.context.request.bundle.options.BundleDetailsFilterOption;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.dao.record.ReleasableRecord;
import com.jalrenor.bh.graphql.model.response.application.BundleApplicationNode;
import com.jalrenor.bh.model.enums.bundle.BundleOrigin;
import com.jalrenor.bh.model.evidence.Evidence;
import com.jalrenor.bh.model.manifest.model.predicate.BundlePredicateSource;
import com.jalrenor.bh.resource.model.response.bundle.internal.contentview.BundleContentViewResponse;
import com.jalrenor.bh.resource.model.response.bundle.internal.contentview.BundleOwnerApplicationModel;
import com.jalrenor.bh.resource.model.response.bundle.internal.contentview.BundleOwnerUnknownModel;
import com.jalrenor.bh.resource.model.response.bundle.internal.contentview.BundleReleasableViewModel;
import com.jalrenor.bh.resource.model.response.bundle.internal.contentview.BundleSourceBuildModel;
import com.jalrenor.bh.resource.model.response.bundle.internal.contentview.BundleSourceBundleModel;
import com.jalrenor.bh.resource.model.response.bundle.internal.contentview.base.BundleOwnerModel;
import com.jalrenor.bh.resource.model.response.bundle.internal.contentview.base.BundleSourceModel;
import com.jalrenor.bh.service.BundleApplicationService;
import com.jalrenor.bh.service.BundleEvidenceService;
import com.jalrenor.bh.service.BundlePackageService;
import com.jalrenor.bh.service.dao.BundleArtifactRecordService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.util.ApplicationContextUtils;
import com.jalrenor.bh.util.BundlePathUtils;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.util.BundleSourceUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.transaction.annotation.Transactional;

@AllArgsConstructor
public class BundleGetContentViewCommand {
    private final BundleRecordService bundleRecordService;
    private final BundlePackageService bundlePackageService;
    private final BundleEvidenceService bundleEvidenceService;
    private final BundleApplicationService bundleApplicationService;
    private final BundleArtifactRecordService bundleArtifactRecordService;
    private final BundlePermissionValidatorFactory permissionValidator;

    /**
     * Read-only transaction spanning the record, evidence, releasable and count reads.
     */
    @Transactional(readOnly = true)
    @NonNull
    public BundleContentViewResponse get(
            @NonNull BundleContentViewGetContext ctx) {
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);

        permissionValidator.get().validateBundleReadPermitted(ctx);
        BundleRecord bundleRecord = bundleRecordService.getBundleRecord(ctx);

        var evidences = bundleEvidenceService.getBundleEvidence(ctx);
        var sources = mapBundleSources(bundleRecord);

        List<ReleasableRecord> releasables =
                getReleasableRecords(ctx, bundleRecord, ctx.getFilterBy());
        var owners = bundleApplicationService.mapApplications(releasables);

        List<BundleReleasableViewModel> contentItems =
                mapReleasableModels(ctx, releasables, sources, owners, evidences);

        // The count ignores offset and limit, so the total can exceed the number of rows returned.
        long totalCount =
                bundleArtifactRecordService.getReleasableCount(bundleRecord, ctx.getFilterBy());

        return BundleContentViewResponse.builder()
                .releasables(contentItems)
                .total(totalCount)
                .build();
    }

    @NonNull
    private Map<Integer, BundlePredicateSource> mapBundleSources(
            @NonNull BundleRecord bundle) {
        // Collectors.toMap throws IllegalStateException if two sources share a source id.
        return BundleSourceUtils.parseBundleSources(bundle.getSourcesJson())
                .stream()
                .collect(Collectors.toMap(BundlePredicateSource::getSourceId, Function.identity()));
    }

    @NonNull
    private List<ReleasableRecord> getReleasableRecords(
            @NonNull BundleContentViewGetContext ctx,
            @NonNull BundleRecord record,
            @NonNull Map<BundleDetailsFilterOption, Set<String>> filterBy) {
        // The order template is a format string whose placeholder String.format fills with the
        // direction, e.g. a template such as "name %s" with ASC would give "name ASC".
        String orderBy = String.format(ctx.getOrderBy().getTemplate(), ctx.getOrderDirection());
        return bundleArtifactRecordService.getReleasableRecords(
                record,
                filterBy,
                orderBy,
                ctx.getOffset(),
                ctx.getLimit());
    }

    @NonNull
    private List<BundleReleasableViewModel> mapReleasableModels(
            @NonNull BundleContentViewGetContext ctx,
            @NonNull List<ReleasableRecord> releasables,
            @NonNull Map<Integer, BundlePredicateSource> sources,
            @NonNull Map<ReleasableRecord, BundleApplicationNode> owners,
            @NonNull List<Evidence> evidence) {
        return releasables
                .stream()
                .map(releasable ->
                        mapReleasableModel(ctx, releasable, sources, owners, evidence))
                .toList();
    }

    @NonNull
    private BundleReleasableViewModel mapReleasableModel(
            @NonNull BundleContentViewGetContext ctx,
            @NonNull ReleasableRecord record,
            @NonNull Map<Integer, BundlePredicateSource> sources,
            @NonNull Map<ReleasableRecord, BundleApplicationNode> owners,
            @NonNull List<Evidence> evidences) {

        // A releasable missing from the owners map gets null here, which selects the default
        // owner.
        var application = owners.get(record);
        var owner = getReleasableOwner(ctx, application);
        var source = getReleasableSource(ctx, record, sources);

        String packageId = bundlePackageService.getPackageId(record);

        return BundleReleasableViewModel.builder()
                .packageType(mapPackageType(record))
                .downloadPath(getDownloadPath(ctx, record))
                .name(record.getName())
                .version(record.getVersion())
                .hasEvidence(isWithEvidence(ctx, record, evidences))
                .packageId(packageId)
                .source(source)
                .owner(owner)
                .build();
    }

    private boolean isWithEvidence(
            @NonNull BundleContentViewGetContext ctx,
            @NonNull ReleasableRecord record,
            @NonNull List<Evidence> evidences) {
        // Evidence counts only when its path equals exactly the bundle artifact path built from
        // the record's package type and path-and-name.
        String evidencePath = BundlePathUtils.buildBundleArtifactPath(
                ctx,
                record.getPackageType(),
                record.getPathAndName());
        return evidences
                .stream()
                .map(Evidence::getPath)
                .anyMatch(evidencePath::equals);
    }

    @NonNull
    private String mapPackageType(
            @NonNull ReleasableRecord record) {
        // A record whose package type counts as a package but whose version is null or empty is
        // shown as "artifact". Otherwise the raw package type is shown, so a versioned record
        // keeps its own type.
        var isFile =
                BundlePackageService.isPackage(record.getPackageType())
                        && StringUtils.isEmpty(record.getVersion());
        return isFile ? "artifact" : (record).getPackageType();
    }

    @NonNull
    private BundleSourceModel getReleasableSource(
            @NonNull BundleContentViewGetContext ctx,
            @NonNull ReleasableRecord record,
            @NonNull Map<Integer, BundlePredicateSource> sources) {
        // Only the record's first source id is looked up. An unmapped id falls back to whichever
        // source the map's iteration yields first.
        var source = sources.get(record.getSourceIds().getFirst());
        // Fall back to any known source when the record's own source is not mapped
        if (Objects.isNull(source) && !sources.isEmpty()) {
            source = sources.values().iterator().next();
        }

        // Falls back to the viewed bundle itself when no source exists or the source type maps to
        // null.
        return Optional.ofNullable(source)
                .map(BundleGetContentViewCommand::mapReleasableSource)
                .orElse(mapSourceDefaultBundleModel(ctx));
    }

    @Nullable
    static BundleSourceModel mapReleasableSource(
            @NonNull BundlePredicateSource source) {
        // Types other than BUILDS and RELEASE_BUNDLES give null, which getReleasableSource
        // replaces with the default bundle model.
        return switch (source.getSourceType()) {
            case BUILDS -> mapSourceBuildModel(source);
            case RELEASE_BUNDLES -> mapSourceBundleModel(source);
            default -> null;
        };
    }

    @NonNull
    private static BundleSourceBuildModel mapSourceBuildModel(
            @NonNull BundlePredicateSource source) {
        // A build source with several builds is represented by its first one only.
        var build = source.getBuilds().getFirst();
        return BundleSourceBuildModel.builder()
                .buildName(build.getBuildName())
                .buildNumber(build.getBuildNumber())
                .buildRepository(build.getBuildRepository())
                .buildStarted(build.getBuildStarted())
                .build();
    }

    @NonNull
    private static BundleSourceBundleModel mapSourceBundleModel(
            @NonNull BundlePredicateSource source) {
        var bundle = source.getReleaseBundles().getFirst();
        // A missing origin counts as RLM. Only APPTRUST sets application to true; any other origin
        // leaves it null rather than false.
        var origin = Optional.ofNullable(bundle.getOrigin()).orElse(BundleOrigin.RLM);
        var application = origin == BundleOrigin.APPTRUST ? true : null;
        return BundleSourceBundleModel.builder()
                .releaseBundleName(bundle.getReleaseBundleName())
                .releaseBundleVersion(bundle.getReleaseBundleVersion())
                .repositoryKey(bundle.getRepositoryKey())
                .application(application)
                .build();
    }

    @NonNull
    private BundleSourceBundleModel mapSourceDefaultBundleModel(
            @NonNull BundleContentViewGetContext ctx) {
        // The viewed bundle stands in as the source, and the application flag follows the
        // request's app-trust marker.
        var application = ApplicationContextUtils.isAppTrustRequest() ? true: null;
        return BundleSourceBundleModel.builder()
                .releaseBundleName(ctx.getReleaseBundleName())
                .releaseBundleVersion(ctx.getReleaseBundleVersion())
                .repositoryKey(ctx.getRepositoryKey())
                .application(application)
                .build();
    }

    @Nullable
    private BundleOwnerModel getReleasableOwner(
            @NonNull BundleContentViewGetContext ctx,
            @Nullable BundleApplicationNode owner) {
        // A known application becomes an application owner with key, display name and level.
        return Objects.isNull(owner) ? getDefaultReleasableOwner() :
                BundleOwnerApplicationModel.builder()
                        .applicationKey(owner.getKey())
                        .applicationName(owner.getDisplayName())
                        .level(getReleasableOwnerLevel(ctx, owner))
                        .build();
    }

    private int getReleasableOwnerLevel(
            @NonNull BundleContentViewGetContext ctx,
            @NonNull BundleApplicationNode owner) {
        // Level 1 when the application key equals the viewed bundle's name, otherwise 2.
        return ctx.getReleaseBundleName().equals(owner.getKey()) ? 1 : 2;
    }

    @Nullable
    private BundleOwnerModel getDefaultReleasableOwner() {
        // Without a known owner, app-trust requests get an unknown-owner model and all others get
        // null.
        return ApplicationContextUtils.isAppTrustRequest() ? new BundleOwnerUnknownModel() : null;
    }

    @Nullable
    private String getDownloadPath(
            @NonNull BundleContentViewGetContext ctx,
            @NonNull ReleasableRecord record) {
        // Only records with a blank version get a download path, built from package type and
        // path-and-name; versioned packages get null.
        if (StringUtils.isNotBlank(record.getVersion())) {
            return null;
        }
        String packageType = record.getPackageType();
        String pathAndName = record.getPathAndName();
        return BundlePathUtils.buildBundleArtifactsRepoPath(ctx, packageType, pathAndName);
    }
}
