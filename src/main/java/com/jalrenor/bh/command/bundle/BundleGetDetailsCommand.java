/*
 * Builds the detailed view of one release bundle version for a read request. After the repo and
 * project are resolved and read permission is checked, the bundle's summary record supplies the
 * core fields and its stored sources JSON is parsed into sources keyed by id. The include options
 * decide which optional parts are filled: the bundle's source list, the page of releasables, and
 * each releasable's artifacts. For releasables, one query fetches the page of records and one more
 * fetches the artifacts of the package releasables on that page. Those artifacts are matched back
 * to their records in memory and mapped into the response.
 */
package com.jalrenor.bh.command.bundle;

import static com.jalrenor.bh.context.request.bundle.options.BundleDetailsIncludeOption.RELEASABLES;
import static com.jalrenor.bh.context.request.bundle.options.BundleDetailsIncludeOption.RELEASABLES_EXPANDED;
import static com.jalrenor.bh.model.enums.bundle.BundleOrigin.APPTRUST;
import static java.util.Objects.isNull;
import static org.apache.commons.lang3.ObjectUtils.isNotEmpty;

import com.jalrenor.bh.acl.consumer.model.PackageArtifactRole;
import com.jalrenor.bh.context.request.bundle.BundleDetailsGetContext;
import com.jalrenor.bh.context.request.bundle.options.BundleDetailsFilterOption;
import com.jalrenor.bh.context.request.bundle.options.BundleDetailsIncludeOption;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.dao.record.BundleSummaryRecord;
import com.jalrenor.bh.dao.record.ReleasableRecord;
import com.jalrenor.bh.model.bundle.BundleArtifact;
import com.jalrenor.bh.model.enums.bundle.BundleOrigin;
import com.jalrenor.bh.model.enums.type.PromotionAuthorizationType;
import com.jalrenor.bh.model.enums.type.ReleasableSourceType;
import com.jalrenor.bh.model.manifest.model.predicate.BundlePredicateSource;
import com.jalrenor.bh.model.manifest.model.predicate.BundlePredicateSourceBuild;
import com.jalrenor.bh.model.manifest.model.predicate.BundlePredicateSourceBundle;
import com.jalrenor.bh.resource.model.response.bundle.GetBundleDetailsResponse;
import com.jalrenor.bh.resource.model.response.bundle.element.BundleReleasable;
import com.jalrenor.bh.resource.model.response.bundle.element.BundleReleasableArtifact;
import com.jalrenor.bh.resource.model.response.bundle.element.BundleReleasableSource;
import com.jalrenor.bh.resource.model.response.bundle.element.BundleReleasableSourceBuild;
import com.jalrenor.bh.resource.model.response.bundle.element.BundleReleasableSourceBundle;
import com.jalrenor.bh.service.BundleEnvironmentService;
import com.jalrenor.bh.service.BundlePackageService;
import com.jalrenor.bh.service.dao.BundleArtifactRecordService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.service.manifest.BundleManifestService;
import com.jalrenor.bh.util.BundleDateTimeUtils;
import com.jalrenor.bh.util.BundlePathUtils;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.util.BundleReleaseStatusUtils;
import com.jalrenor.bh.util.BundleSourceUtils;
import com.jalrenor.bh.validator.BundlePathValidator;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import jakarta.annotation.Nullable;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Holds no per-request state; each call to get works only on its own context and on what the
 * injected services return.
 */
@RequiredArgsConstructor
public class BundleGetDetailsCommand {

    private final BundleRecordService bundleRecordService;
    private final BundleManifestService bundleManifestService;
    private final BundleEnvironmentService environmentService;
    private final BundleArtifactRecordService artifactRecordService;
    /**
     * The factory is asked for a validator on each call through get() rather than holding one
     * validator.
     */
    private final BundlePermissionValidatorFactory permissionValidator;
    private final BundlePathValidator pathValidator;

    /**
     * Retrieves release bundle details and returns the response.
     *
     * @param ctx the request context
     *
     * @return the GetBundleDetailsResponse details response
     */
    @NonNull
    public GetBundleDetailsResponse get(@NonNull final BundleDetailsGetContext ctx) {
        // Offset and limit are echoed in the response only when releasables were requested and are
        // null otherwise. The query below reads them straight from the context, not from these
        // cleared copies.
        Integer offset = clearPaginationParam(ctx, ctx.getOffset());
        Integer limit = clearPaginationParam(ctx, ctx.getLimit());
        // Runs before the permission check and record lookups, which all take this same context.
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);

        // Validate the user has permission to read the bundle.
        this.permissionValidator.get().validateBundleReadPermitted(ctx);

        // Get the summary and bundle records.
        BundleSummaryRecord summary = this.bundleRecordService.getBundleSummaryRecord(ctx);
        // The summary carries the bundle record together with promotion data (current stage,
        // authorization type, totals) used further down.
        BundleRecord bundle = summary.getBundleRecord();

        // Map bundle sources and create releasable sources.
        Map<Integer, BundlePredicateSource> sources = collectBundleSources(bundle);
        List<BundleReleasableSource> bundleSources = List.of();
        if (ctx.includesAny(BundleDetailsIncludeOption.SOURCES)) {
            bundleSources = mapBundleSources(sources);
        }

        // Get the filtered and paginated releasables (packages or single artifacts) of the release bundle version.
        Integer total = null;
        List<BundleReleasable> releasables = List.of();
        // The unfiltered count is always computed with an empty filter map. It fills
        // releasablesCount and doubles as the total when no filter is given.
        int releasableCount = this.artifactRecordService.getReleasableCount(bundle, Map.of());
        if (ctx.includesAny(RELEASABLES, RELEASABLES_EXPANDED)) {
            // The records, their artifacts and the mapping all share the same records list, so the
            // artifact map has a key for every record on the page.
            List<ReleasableRecord> records = getReleasableRecords(ctx, bundle);
            Map<Long, List<BundleArtifact>> artifactsByReleasableIds = getReleasableArtifacts(bundle, records);
            releasables = mapReleasables(ctx, records, artifactsByReleasableIds, sources);

            // Total releasables count should apply filter.
            total = getTotalReleasables(ctx, bundle, releasableCount);
        }

        // Generate the result and return it.
        String currentPromotionCreated = BundleDateTimeUtils
                .formatIsoDateTimeOptional(summary.getCurrentPromotionCreated());
        // releaseBundleSha256 is null when no manifest file exists at the bundle's manifest path.
        return GetBundleDetailsResponse.builder()
                .serviceId(bundle.getServiceId())
                .releaseBundleName(bundle.getBundleName())
                .releaseBundleVersion(bundle.getBundleVersion())
                .draft(bundle.isDraft())
                .releaseBundleSha256(getBundleManifestSha256(ctx))
                .signingKeyName(bundle.getSigningKeyName())
                .createdBy(bundle.getCreatedBy())
                .createdAt(BundleDateTimeUtils.formatIsoDateTime(bundle.getCreatedAt()))
                .projectKey(BundleProjectUtils.extractProjectKey(bundle.getBundleRepo()))
                .status(bundle.getStatus().name())
                .releaseStatus(getReleaseStatus(ctx, summary))
                .currentStage(summary.getCurrentStage())
                .currentPromotionCreated(currentPromotionCreated)
                .artifactsCount(summary.getTotalArtifactCount())
                .releasablesCount(releasableCount)
                .totalSize(summary.getTotalSize())
                .tag(bundle.getTag())
                .releasables(releasables)
                .sources(bundleSources)
                .offset(offset)
                .limit(limit)
                .total(total)
                .build();
    }

    @NonNull
    private Map<Integer, BundlePredicateSource> collectBundleSources(@NonNull BundleRecord bundle) {
        String sourcesJson = bundle.getSourcesJson();
        // Collectors.toMap throws IllegalStateException if two parsed sources share a source id.
        return BundleSourceUtils.parseBundleSources(sourcesJson).stream()
                .collect(Collectors.toMap(BundlePredicateSource::getSourceId, Function.identity()));
    }

    @NonNull
    private List<BundleReleasableSource> mapBundleSources(@NonNull Map<Integer, BundlePredicateSource> sources) {
        // Output order follows the map's iteration, not the order in the sources JSON. distinct()
        // drops sources whose mapped forms are equal, which depends on the response type's equals.
        return sources.values().stream()
                .map(this::mapReleasableSource)
                .distinct()
                .toList();
    }

    @NonNull
    private List<ReleasableRecord> getReleasableRecords(@NonNull BundleDetailsGetContext ctx,
            @NonNull BundleRecord record) {
        StringJoiner orderBy = new StringJoiner(", ");
        // Each pair becomes "column direction", joined by ", ". For example, pairs (a, ASC) and
        // (b, DESC) give "a ASC, b DESC", and no pairs give an empty string.
        ctx.getOrderBy().forEach(pair -> orderBy.add(pair.getKey().getColumnName() + " " + pair.getValue()));
        return this.artifactRecordService.getReleasableRecords(record, ctx.getFilterBy(), orderBy.toString(),
                ctx.getOffset(), ctx.getLimit());
    }

    @NonNull
    private Map<Long, List<BundleArtifact>> getReleasableArtifacts(@NonNull BundleRecord bundle,
            @NonNull List<ReleasableRecord> records) {
        // Get the artifacts of the package releasables.
        List<Long> releasableIds = getPackageReleasableIds(records);
        List<BundleArtifact> artifacts = List.of();
        // The artifact query is skipped when the page holds no package releasables.
        if (!releasableIds.isEmpty()) {
            artifacts = this.artifactRecordService.getArtifactRecordsByPackages(bundle, releasableIds);
        }

        // Group artifacts by their releasable id.
        Map<Long, List<BundleArtifact>> artifactsByReleasableIds = new HashMap<>();
        // Every record gets an entry, even a non-package one that ends up with an empty list, so
        // mapReleasable can read the list without a null check. Matching is a nested scan, costing
        // records times artifacts comparisons.
        for (ReleasableRecord releasable : records) {
            List<BundleArtifact> releasableArtifacts = artifactsByReleasableIds
                    .computeIfAbsent(releasable.getId(), key -> new LinkedList<>());
            for (BundleArtifact artifact : artifacts) {
                if (artifactBelongsToReleasable(artifact, releasable)) {
                    releasableArtifacts.add(artifact);
                }
            }
        }
        return artifactsByReleasableIds;
    }

    @NonNull
    private List<Long> getPackageReleasableIds(@NonNull List<ReleasableRecord> releasables) {
        // A releasable counts as a package here only when its version is non-empty. Records
        // without a version are never sent to the package artifact query.
        return releasables.stream()
                .filter(releasable -> isNotEmpty(releasable.getVersion()))
                .map(ReleasableRecord::getId)
                .toList();
    }

    private boolean artifactBelongsToReleasable(@NonNull BundleArtifact artifact,
            @NonNull ReleasableRecord releasable) {
        // An artifact belongs to a releasable when package type, name, version and source repo all
        // match. Objects.equals makes two nulls count as equal.
        return Objects.equals(artifact.getPackageType(), releasable.getPackageType()) &&
                Objects.equals(artifact.getPackageName(), releasable.getName()) &&
                Objects.equals(artifact.getPackageVersion(), releasable.getVersion()) &&
                Objects.equals(artifact.getSourceRepoKey(), releasable.getSourceRepoKey());
    }

    @NonNull
    private List<BundleReleasable> mapReleasables(@NonNull BundleDetailsGetContext ctx,
            @NonNull List<ReleasableRecord> releasables,
            @NonNull Map<Long, List<BundleArtifact>> artifactsByReleasableIds,
            @NonNull Map<Integer, BundlePredicateSource> sources) {
        return releasables.stream()
                .map(releasable -> mapReleasable(ctx, releasable, artifactsByReleasableIds, sources))
                .toList();
    }

    @NonNull
    private BundleReleasable mapReleasable(@NonNull BundleDetailsGetContext ctx,
            @NonNull ReleasableRecord releasable,
            @NonNull Map<Long, List<BundleArtifact>> artifactsByReleasableIds,
            @NonNull Map<Integer, BundlePredicateSource> sourcesById) {
        List<BundleReleasableSource> sources = getReleasableSources(releasable, sourcesById);
        // The list is never null here, because getReleasableArtifacts adds a key for each record.
        List<BundleArtifact> artifacts = artifactsByReleasableIds.get(releasable.getId());
        // With no artifacts, a lead artifact is built from the releasable record itself. Otherwise
        // any artifact with the LEAD role is taken, and if none has that role the synthesized one
        // is used.
        BundleArtifact leadArtifact = artifacts.isEmpty() ?
                artifactFromReleasable(releasable) :
                artifacts.stream()
                        .filter(artifact -> artifact.getPackageArtifactRole() == PackageArtifactRole.LEAD)
                        .findAny()
                        .orElseGet(() -> artifactFromReleasable(releasable));
        // A releasable with no matched artifacts, such as a single artifact, lists its synthesized
        // self as its only artifact. Existing lists are kept as they are, even when the lead came
        // from the fallback.
        artifacts = (artifacts.isEmpty() ? List.of(leadArtifact) : artifacts);

        List<BundleReleasableArtifact> releasableArtifacts = List.of();
        // Artifact details are built only for the expanded option; plain RELEASABLES returns an
        // empty artifact list.
        if (ctx.includesAny(RELEASABLES_EXPANDED)) {
            releasableArtifacts = mapReleasableArtifacts(ctx, artifacts);
        }

        return BundleReleasable.builder()
                .packageType(releasable.getPackageType())
                .releasableType(mapReleasableType(releasable))
                .name(releasable.getName())
                .version(releasable.getVersion())
                .releasableSize(releasable.getSize())
                .sha256(leadArtifact.getSha256())
                .sources(sources)
                .artifacts(releasableArtifacts)
                .build();
    }

    @NonNull
    private List<BundleReleasableArtifact> mapReleasableArtifacts(@NonNull BundleDetailsGetContext ctx,
            @NonNull List<BundleArtifact> artifacts) {
        return artifacts.stream().map(artifact -> mapReleasableArtifact(ctx, artifact)).toList();
    }

    @NonNull
    private BundleReleasableArtifact mapReleasableArtifact(@NonNull BundleDetailsGetContext ctx,
            @NonNull BundleArtifact artifact) {
        // The joined path is both the displayed path and the input for the download path, which
        // also depends on the context and the package type.
        String pathAndName = BundlePathUtils.joinPathAndName(artifact.getPath(), artifact.getName());
        return BundleReleasableArtifact.builder()
                .path(pathAndName)
                .sha256(artifact.getSha256())
                .size(artifact.getSize())
                .downloadPath(BundlePathUtils.buildBundleArtifactsRepoPath(ctx, artifact.getPackageType(), pathAndName))
                .build();
    }

    @NonNull
    private BundleArtifact artifactFromReleasable(@NonNull ReleasableRecord record) {
        // The synthesized artifact carries only the record's type, path, name, hash and size. Its
        // package name, version, source repo and role stay unset.
        return BundleArtifact.builder()
                .packageType(record.getPackageType())
                .path(record.getPath())
                .name(record.getName())
                .sha256(record.getSha256())
                .size(record.getSize())
                .build();
    }

    @NonNull
    private String mapReleasableType(@NonNull ReleasableRecord record) {
        // "package_version" requires both a package type that BundlePackageService accepts and a
        // non-empty version. A package type with an empty version still maps to "artifact".
        return (BundlePackageService.isPackage(record.getPackageType()) && isNotEmpty(record.getVersion())) ?
                "package_version" : "artifact";
    }

    @NonNull
    private List<BundleReleasableSource> getReleasableSources(@NonNull ReleasableRecord record,
            @NonNull Map<Integer, BundlePredicateSource> sourcesById) {
        List<BundleReleasableSource> result = new LinkedList<>();
        // One source is produced per id in record order, and repeated ids give repeated entries.
        for (Integer sourceId : record.getSourceIds()) {
            result.add(getReleasableSource(sourceId, sourcesById));
        }
        return result;
    }

    @NonNull
    private BundleReleasableSource getReleasableSource(@NonNull Integer sourceId,
            @NonNull Map<Integer, BundlePredicateSource> sourcesById) {
        BundlePredicateSource source = sourcesById.get(sourceId);
        // An id with no parsed source falls back to whichever source the map yields first. Only
        // when the map is empty does the result become the direct source.
        if (isNull(source) && !sourcesById.isEmpty()) {
            source = sourcesById.values().iterator().next();
        }
        return Optional.ofNullable(source)
                .map(this::mapReleasableSource)
                .orElseGet(this::getDirectSource);
    }

    @NonNull
    private BundleReleasableSource mapReleasableSource(@NonNull BundlePredicateSource source) {
        BundleReleasableSource releasableSource;
        // Any source type other than builds or release bundles is reported as a direct source.
        switch (source.getSourceType()) {
            case BUILDS -> releasableSource = mapSourceBuild(source);
            case RELEASE_BUNDLES -> releasableSource = mapSourceReleaseBundle(source);
            default -> releasableSource = getDirectSource();
        }
        return releasableSource;
    }

    @NonNull
    private BundleReleasableSource mapSourceBuild(@NonNull BundlePredicateSource source) {
        // Only the first build of the source is reported. getFirst throws NoSuchElementException
        // if the list is empty.
        BundlePredicateSourceBuild build = source.getBuilds().getFirst();
        return BundleReleasableSource.builder()
                .type(ReleasableSourceType.BUILD.getType())
                .build(getSourceBuild(build))
                .build();
    }

    @NonNull
    private BundleReleasableSourceBuild getSourceBuild(@NonNull BundlePredicateSourceBuild build) {
        return BundleReleasableSourceBuild.builder()
                .name(build.getBuildName())
                .number(build.getBuildNumber())
                .repoKey(build.getBuildRepository())
                .timestamp(build.getBuildStarted())
                .build();
    }

    @NonNull
    private BundleReleasableSource mapSourceReleaseBundle(@NonNull BundlePredicateSource source) {
        // As with builds, only the first release bundle is used, and an empty list makes getFirst
        // throw.
        BundlePredicateSourceBundle bundle = source.getReleaseBundles().getFirst();
        return BundleReleasableSource.builder()
                .type(ReleasableSourceType.RELEASE_BUNDLE.getType())
                .releaseBundle(getBundleSource(bundle))
                .build();
    }

    @NonNull
    private BundleReleasableSourceBundle getBundleSource(@NonNull BundlePredicateSourceBundle bundle) {
        // A missing origin is treated as RLM.
        BundleOrigin origin = Optional.ofNullable(bundle.getOrigin())
                .orElse(BundleOrigin.RLM);
        // The application flag is true only for APPTRUST origin and null for every other origin,
        // rather than false.
        Boolean application = (origin == APPTRUST) ? true : null;
        return BundleReleasableSourceBundle.builder()
                .name(bundle.getReleaseBundleName())
                .version(bundle.getReleaseBundleVersion())
                .repoKey(bundle.getRepositoryKey())
                .application(application)
                .build();
    }

    @NonNull
    private BundleReleasableSource getDirectSource() {
        return BundleReleasableSource.builder()
                .type(ReleasableSourceType.DIRECT.getType())
                .build();
    }

    @Nullable
    private Integer clearPaginationParam(@NonNull BundleDetailsGetContext ctx, @Nullable Integer value) {
        // Returns the value unchanged when either releasables option is included, and null
        // otherwise.
        return ctx.includesAny(RELEASABLES, RELEASABLES_EXPANDED) ? value : null;
    }

    private int getTotalReleasables(@NonNull BundleDetailsGetContext ctx, @NonNull BundleRecord bundle,
            int releasableCount) {
        Map<BundleDetailsFilterOption, Set<String>> filterBy = ctx.getFilterBy();
        // With no filters, the unfiltered count is reused and no second count query runs. With
        // filters, the count applies them so the total matches the filtered pages.
        return filterBy.isEmpty() ? releasableCount : this.artifactRecordService.getReleasableCount(bundle, filterBy);
    }

    @NonNull
    private String getReleaseStatus(@NonNull BundleDetailsGetContext ctx, @NonNull BundleSummaryRecord summary) {
        String currentStage = summary.getCurrentStage();
        PromotionAuthorizationType authType = summary.getAuthorizationType();
        // The release stage name is looked up for the context's project. The status is derived
        // from that stage, the summary's current stage and the authorization type.
        String releaseStage = this.environmentService.getReleaseStageName(ctx.getProjectKey());
        return BundleReleaseStatusUtils.calculateReleaseStatus(authType, releaseStage, currentStage).name();
    }

    @Nullable
    private String getBundleManifestSha256(@NonNull BundleDetailsGetContext ctx) {
        String manifestRepoPath = BundlePathUtils.buildBundleManifestFilePath(ctx);
        // The manifest service is called only when the manifest path exists; otherwise the method
        // returns null.
        if (this.pathValidator.isExistingPath(manifestRepoPath)) {
            return this.bundleManifestService.getBundleManifestSha256(ctx);
        }
        return null;
    }
}
