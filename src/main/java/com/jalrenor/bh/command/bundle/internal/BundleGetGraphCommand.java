/*
 * Assembles a tree for one release bundle: a root bundle node whose children are upstream release
 * bundles (built recursively), build-info nodes nested by their upstream source ids, and the
 * bundle's remaining releasable packages, each node carrying the evidence that matches it. The get
 * entry point resolves repository and project, checks read permission, then starts the recursion
 * with two pieces of shared state: a countdown that caps how many bundle lookups happen, and a set
 * of releasable refs that keeps a package already placed elsewhere in the tree from being repeated
 * at a bundle's top level. Within each bundle, upstream bundles are added first, then builds, then
 * leftover releasables.
 */
package com.jalrenor.bh.command.bundle.internal;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.context.request.bundle.options.BundleDetailsFilterOption;
import com.jalrenor.bh.context.request.bundle.options.BundleSortDirectionOption;
import com.jalrenor.bh.context.request.bundle.options.BundleSortOptionReleasable;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.dao.record.BundleSummaryRecord;
import com.jalrenor.bh.dao.record.ReleasableRecord;
import com.jalrenor.bh.model.enums.bundle.BundleOrigin;
import com.jalrenor.bh.model.enums.status.ReleaseStatus;
import com.jalrenor.bh.model.enums.type.BundleSourceType;
import com.jalrenor.bh.model.enums.type.PromotionAuthorizationType;
import com.jalrenor.bh.model.evidence.Evidence;
import com.jalrenor.bh.model.manifest.model.predicate.BundlePredicateSource;
import com.jalrenor.bh.model.manifest.model.predicate.BundlePredicateSourceBuild;
import com.jalrenor.bh.model.manifest.model.predicate.BundlePredicateSourceBundle;
import com.jalrenor.bh.resource.model.response.bundle.element.BundleGraphBundleNode;
import com.jalrenor.bh.resource.model.response.bundle.element.BundleGraphEvidence;
import com.jalrenor.bh.resource.model.response.bundle.element.BundleGraphNode;
import com.jalrenor.bh.resource.model.response.bundle.element.BundleGraphReleasableNode;
import com.jalrenor.bh.resource.model.response.bundle.internal.GetBundleGraphResponse;
import com.jalrenor.bh.service.BundleEnvironmentService;
import com.jalrenor.bh.service.BundleEvidenceService;
import com.jalrenor.bh.service.BundlePackageService;
import com.jalrenor.bh.service.dao.BundleArtifactRecordService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.util.ApplicationContextUtils;
import com.jalrenor.bh.util.BundleDateTimeUtils;
import com.jalrenor.bh.util.BundlePathUtils;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.util.BundleReleaseStatusUtils;
import com.jalrenor.bh.util.BundleSourceUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import java.beans.ConstructorProperties;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.mutable.MutableInt;

/**
 * Command object to get the graph for a release bundle.
 */
@Slf4j
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"packageService", "evidenceService", "bundleRecordService", "environmentService", "artifactRecordService", "permissionValidator"})))
public class BundleGetGraphCommand {

    // A releasable whose source ids equal exactly this list is treated as coming from every build
    // source. See isReleasableFromBuild.
    private static final List<Integer> DEFAULT_SOURCE_ID = List.of(0);

    private final BundlePackageService packageService;

    private final BundleEvidenceService evidenceService;

    private final BundleRecordService bundleRecordService;

    private final BundleEnvironmentService environmentService;

    private final BundleArtifactRecordService artifactRecordService;

    // Asked for a validator through get() on each request rather than holding one instance.
    private final BundlePermissionValidatorFactory permissionValidator;

    /**
     * Gets the graph for the requested bundle.
     *
     * @param ctx request context
     *
     * @return response containing graph
     *
     * @throws BundleException error thrown if bundle is not found or an internal error occurs while getting graph
     */
    @NonNull
    public GetBundleGraphResponse get(@NonNull BundleVersionBaseContext ctx) {
        // Resolution comes first, so the permission check and every later lookup made with ctx see
        // the resolved repository and project.
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);
        // Sits outside the try, so a permission failure propagates without the "Failed to get
        // graph" wrapping.
        permissionValidator.get().validateBundleReadPermitted(ctx);
        try {
            // Shared by the whole recursion. Each bundle lookup decrements it first, so at most
            // nine lookups run, the root included.
            MutableInt countdown = new MutableInt(10);
            // Shared across every bundle in the tree. It holds "packageType@pathAndName" keys of
            // releasables already placed.
            Set<String> releasableRefs = new HashSet<>();
            // The not-found error is raised inside the try, so if it is a BundleException it is
            // also logged and wrapped below.
            return createBundleNode(
                ctx,
                releasableRefs,
                countdown,
                ApplicationContextUtils.getBundleOrigin()
            )
                .map(rootNode -> GetBundleGraphResponse.builder().root(rootNode).build())
                .orElseThrow(() -> BundleExceptionFactory.buildNotFoundException("Release Bundle not found: %s", ctx.getNameAndVersion()));
        } catch (BundleException e) {
            // Only BundleException is caught here. Other runtime exceptions leave get unlogged and
            // unwrapped.
            log.warn("Failed to get graph for {}", ctx.getNameAndVersion(), e);
            throw BundleExceptionFactory.buildWrappedException(e, "Failed to get graph for %s", ctx.getNameAndVersion());
        }
    }

    // Spends one unit of the countdown, then looks the bundle up under the given origin and falls
    // back to RECEIVED. When origin is already RECEIVED, the same lookup simply runs twice. A
    // bundle that is missing, or that lies past the countdown, yields an empty result, and callers
    // silently drop it.
    @NonNull
    private Optional<BundleGraphBundleNode> createBundleNode(
        @NonNull BundleVersionBaseContext ctx,
        @NonNull Set<String> releasableRefs,
        @NonNull MutableInt countdown,
        @NonNull BundleOrigin origin
    ) {
        // Starting from 10, the root call leaves 9 and the ninth lookup leaves 1. A tenth lookup
        // reaches 0 and is cut off without a query.
        if (countdown.decrementAndGet() <= 0) {
            return Optional.empty();
        }
        return bundleRecordService.getBundleSummaryRecordOptional(ctx, origin)
            .or(() -> bundleRecordService.getBundleSummaryRecordOptional(ctx, BundleOrigin.RECEIVED))
            .flatMap(summary -> createBundleNode(ctx, summary, releasableRefs, countdown));
    }

    // Builds the node for a bundle whose summary is already found, and always returns a present
    // value.
    @NonNull
    private Optional<BundleGraphBundleNode> createBundleNode(
        @NonNull BundleVersionBaseContext ctx,
        @NonNull BundleSummaryRecord summary,
        @NonNull Set<String> releasableRefs,
        @NonNull MutableInt countdown
    ) {
        BundleRecord bundle = summary.getBundleRecord();
        // Fetched once per bundle. It is filtered by path later for the bundle's own evidence and
        // for each releasable node. Build evidence is queried separately.
        List<Evidence> evidences = evidenceService.getBundleEvidence(ctx);
        List<BundlePredicateSource> sources = BundleSourceUtils.parseBundleSources(bundle.getSourcesJson());
        List<BundlePredicateSource> buildSources = getBuildSources(sources);
        List<BundlePredicateSource> bundleSources = getBundleSources(sources);
        List<ReleasableRecord> releasables = getReleasableRecords(bundle);
        List<BundleGraphNode> nodes = new LinkedList<>();
        // Order matters. Upstream bundles register their releasable refs first, and the build
        // nodes register theirs next. populateReleasableNodes then adds only the releasables that
        // neither of them placed. Reordering these calls would repeat packages at this level.
        populateBundleNodes(bundleSources, nodes, releasableRefs, countdown);
        populateBuildInfoNodes(ctx, buildSources, releasables, evidences, nodes, releasableRefs);
        populateReleasableNodes(ctx, releasables, evidences, nodes, releasableRefs);
        return Optional.of(buildBundleNode(ctx, summary, evidences, nodes));
    }

    // Only builds with no upstream source ids start a subtree. A build that lists upstream ids
    // appears only if one of those ids belongs to a build source of this bundle.
    private void populateBuildInfoNodes(
        @NonNull BundleVersionBaseContext ctx,
        @NonNull List<BundlePredicateSource> buildSources,
        @NonNull List<ReleasableRecord> releasables,
        @NonNull List<Evidence> evidences,
        @NonNull List<BundleGraphNode> nodes,
        @NonNull Set<String> releasableRefs
    ) {
        for (BundlePredicateSource buildSource : buildSources) {
            if (buildSource.getUpstreamSourceIds().isEmpty()) {
                addBuildInfoNode(ctx, buildSource, buildSources, releasables, evidences, nodes, releasableRefs);
            }
        }
    }

    // For each release-bundle source, only its first listed bundle is used. A null origin defaults
    // to RLM. Nodes for bundles that are not found or are cut off by the countdown are skipped.
    private void populateBundleNodes(
        @NonNull List<BundlePredicateSource> bundleSources,
        @NonNull List<BundleGraphNode> upstreamNodes,
        @NonNull Set<String> releasableRefs,
        @NonNull MutableInt countdown
    ) {
        for (BundlePredicateSource bundleSource : bundleSources) {
            BundlePredicateSourceBundle source = bundleSource.getReleaseBundles().getFirst();
            BundleVersionBaseContext ctx = buildBundleVersionContextFromSource(source);
            BundleOrigin sourceOrigin = Optional.ofNullable(source.getOrigin()).orElse(BundleOrigin.RLM);
            createBundleNode(ctx, releasableRefs, countdown, sourceOrigin).ifPresent(upstreamNodes::add);
        }
    }

    // Adds each releasable not already in the shared set and records its ref. This also collapses
    // duplicates within this bundle's own list.
    private void populateReleasableNodes(
        @NonNull BundleVersionBaseContext ctx,
        @NonNull List<ReleasableRecord> releasables,
        @NonNull List<Evidence> evidences,
        @NonNull List<BundleGraphNode> nodes,
        @NonNull Set<String> releasableRefs
    ) {
        for (ReleasableRecord releasable : releasables) {
            String releasableRef = buildReleasableRef(releasable);
            if (!releasableRefs.contains(releasableRef)) {
                nodes.add(buildReleasableNode(ctx, releasable, evidences));
                releasableRefs.add(releasableRef);
            }
        }
    }

    // Depth-first: builds naming this build's source id among their upstream ids are nested first,
    // then the releasables matching this build. All of them are wrapped in one build node appended
    // to upstreamNodes. A build that lists several upstream ids is nested under each of them.
    private void addBuildInfoNode(
        @NonNull BundleVersionBaseContext ctx,
        @NonNull BundlePredicateSource buildSource,
        @NonNull List<BundlePredicateSource> buildSources,
        @NonNull List<ReleasableRecord> releasables,
        @NonNull List<Evidence> evidences,
        @NonNull List<BundleGraphNode> upstreamNodes,
        @NonNull Set<String> releasableRefs
    ) {
        List<BundleGraphNode> nodes = new LinkedList<>();
        for (BundlePredicateSource downstreamBuildSource : buildSources) {
            if (downstreamBuildSource.getUpstreamSourceIds().contains(buildSource.getSourceId())) {
                addBuildInfoNode(
                    ctx,
                    downstreamBuildSource,
                    buildSources,
                    releasables,
                    evidences,
                    nodes,
                    releasableRefs
                );
            }
        }
        // Matching releasables are added here without consulting releasableRefs, so one that
        // matches several builds appears under each. Recording the ref keeps it out of the
        // bundle's top-level releasables.
        for (ReleasableRecord releasable : releasables) {
            if (isReleasableFromBuild(releasable, buildSource)) {
                nodes.add(buildReleasableNode(ctx, releasable, evidences));
                releasableRefs.add(buildReleasableRef(releasable));
            }
        }
        // Only the first build entry of the source describes the node.
        BundlePredicateSourceBuild build = buildSource.getBuilds().getFirst();
        BundleGraphNode buildNode = buildBuildInfoNode(build, nodes);
        upstreamNodes.add(buildNode);
    }

    // For example, sourceIds [0] matches every build, while [2, 5] matches only build sources
    // whose id is 2 or 5.
    private boolean isReleasableFromBuild(@NonNull ReleasableRecord releasable, @NonNull BundlePredicateSource buildSource) {
        List<Integer> sourceIds = releasable.getSourceIds();
        return sourceIds.equals(DEFAULT_SOURCE_ID) || sourceIds.contains(buildSource.getSourceId());
    }

    // Keeps only BUILDS sources, in their original order. Sources of any other type are ignored by
    // the graph.
    @NonNull
    private List<BundlePredicateSource> getBuildSources(@NonNull List<BundlePredicateSource> sources) {
        return sources.stream()
            .filter(source -> source.getSourceType() == BundleSourceType.BUILDS)
            .toList();
    }

    @NonNull
    private List<BundlePredicateSource> getBundleSources(@NonNull List<BundlePredicateSource> sources) {
        return sources.stream()
            .filter(source -> source.getSourceType() == BundleSourceType.RELEASE_BUNDLES)
            .toList();
    }

    // Loads every releasable of the bundle in a single page (offset 0, limit Integer.MAX_VALUE),
    // sorted by package type ascending, with OCI sha256 image entries filtered out. This order
    // becomes the order of releasable nodes.
    @NonNull
    private List<ReleasableRecord> getReleasableRecords(@NonNull BundleRecord record) {
        String orderBy = String.format(
            BundleSortOptionReleasable.PACKAGE_TYPE.getTemplate(),
            BundleSortDirectionOption.ASC
        );
        Map<BundleDetailsFilterOption, Set<String>> filterBy = Map.of(
            BundleDetailsFilterOption.SKIP_OCI_SHA256_IMAGES,
            Set.of(Boolean.TRUE.toString())
        );
        return artifactRecordService.getReleasableRecords(record, filterBy, orderBy, 0, Integer.MAX_VALUE);
    }

    // Derived from the bundle's authorization type, the project's configured release stage name
    // and the stage the bundle currently sits in.
    @NonNull
    private ReleaseStatus getReleaseStatus(@NonNull BundleVersionBaseContext ctx, @NonNull BundleSummaryRecord summary) {
        String currentStage = summary.getCurrentStage();
        String releaseStage = environmentService.getReleaseStageName(ctx.getProjectKey());
        PromotionAuthorizationType authType = summary.getAuthorizationType();
        return BundleReleaseStatusUtils.calculateReleaseStatus(authType, releaseStage, currentStage);
    }

    // Keeps evidence whose path equals evidencePath exactly, and orders it newest first by
    // creation time.
    @NonNull
    private List<BundleGraphEvidence> selectEvidences(@NonNull String evidencePath, @NonNull List<Evidence> evidences) {
        return evidences.stream()
            .filter(evidence -> evidence.getPath().equals(evidencePath))
            .map(this::buildGraphEvidence)
            .sorted(Comparator.comparing(BundleGraphEvidence::getCreated).reversed())
            .toList();
    }

    // Build evidence is keyed by repository, build name, build number and the parsed build start
    // time, and is also returned newest first.
    @NonNull
    private List<BundleGraphEvidence> getEvidencesForBuild(@NonNull BundlePredicateSourceBuild build) {
        String repoKey = build.getBuildRepository();
        String name = build.getBuildName();
        String number = build.getBuildNumber();
        Long timestamp = BundleDateTimeUtils.parseIsoDateTime(build.getBuildStarted());
        List<Evidence> evidences = evidenceService.getBuildEvidence(repoKey, name, number, timestamp);
        return evidences.stream()
            .map(this::buildGraphEvidence)
            .sorted(Comparator.comparing(BundleGraphEvidence::getCreated).reversed())
            .toList();
    }

    // The bundle node takes name, version, repository and created time from ctx. For an upstream
    // bundle that ctx comes from buildBundleVersionContextFromSource, which sets no created time.
    @NonNull
    private BundleGraphBundleNode buildBundleNode(
        @NonNull BundleVersionBaseContext ctx,
        @NonNull BundleSummaryRecord summary,
        @NonNull List<Evidence> evidences,
        @NonNull List<BundleGraphNode> nodes
    ) {
        ReleaseStatus releaseStatus = getReleaseStatus(ctx, summary);
        // Bundle evidence is matched against the manifest path built without the repository key.
        String evidencePath = BundlePathUtils.buildBundleManifestPathWithoutRepoKey(ctx);
        List<BundleGraphEvidence> bundleEvidences = selectEvidences(evidencePath, evidences);
        return BundleGraphBundleNode.builder()
            .type("releasebundles")
            .name(ctx.getReleaseBundleName())
            .version(ctx.getReleaseBundleVersion())
            .repository(ctx.getRepositoryKey())
            .createdMillis(ctx.getCreatedMillis())
            .releaseStatus(releaseStatus.name())
            .evidence(bundleEvidences)
            .nodes(nodes)
            .draft(summary.getBundleRecord().isDraft())
            .build();
    }

    // The build's ISO start time is parsed into epoch millis for createdMillis, and
    // getEvidencesForBuild parses the same value again for its lookup.
    @NonNull
    private BundleGraphNode buildBuildInfoNode(@NonNull BundlePredicateSourceBuild build, @NonNull List<BundleGraphNode> nodes) {
        Long timestamp = BundleDateTimeUtils.parseIsoDateTime(build.getBuildStarted());
        List<BundleGraphEvidence> buildEvidences = getEvidencesForBuild(build);
        return BundleGraphNode.builder()
            .type("buildinfo")
            .name(build.getBuildName())
            .version(build.getBuildNumber())
            .repository(build.getBuildRepository())
            .createdMillis(timestamp)
            .evidence(buildEvidences)
            .nodes(nodes)
            .build();
    }

    // The node type is the package type itself. Evidence is matched on a path built from the
    // bundle context, the package type and the releasable's path and name.
    @NonNull
    private BundleGraphNode buildReleasableNode(
        @NonNull BundleVersionBaseContext ctx,
        @NonNull ReleasableRecord releasable,
        @NonNull List<Evidence> evidences
    ) {
        String packageType = releasable.getPackageType();
        String packageId = packageService.getPackageId(releasable);
        String evidencePath = BundlePathUtils.buildBundleArtifactPath(ctx, packageType, releasable.getPathAndName());
        List<BundleGraphEvidence> releasableEvidences = selectEvidences(evidencePath, evidences);
        return BundleGraphReleasableNode.builder()
            .type(packageType)
            .name(releasable.getName())
            .version(releasable.getVersion())
            .evidence(releasableEvidences)
            .repository(releasable.getSourceRepoKey())
            .packageId(packageId)
            .build();
    }

    // Copies each evidence field one to one. The created value feeds the newest-first sorting
    // above.
    @NonNull
    private BundleGraphEvidence buildGraphEvidence(@NonNull Evidence evidence) {
        return BundleGraphEvidence.builder()
            .repository(evidence.getRepository())
            .path(evidence.getPath())
            .name(evidence.getName())
            .sha256(evidence.getSha256())
            .predicateCategory(evidence.getPredicateCategory())
            .predicateSlug(evidence.getPredicateSlug())
            .created(evidence.getCreatedAt())
            .verified(evidence.isVerified())
            .signingKey(evidence.getSigningKey())
            .providerId(evidence.getProviderId())
            .stage(evidence.getStage())
            .build();
    }

    // Only name, version, repository key and project key are set. This context drives the upstream
    // bundle's lookup, evidence fetch and node fields.
    @NonNull
    private BundleVersionBaseContext buildBundleVersionContextFromSource(@NonNull BundlePredicateSourceBundle source) {
        return BundleVersionBaseContext.builder()
            .releaseBundleName(source.getReleaseBundleName())
            .releaseBundleVersion(source.getReleaseBundleVersion())
            .repositoryKey(source.getRepositoryKey())
            .projectKey(source.getProjectKey())
            .build();
    }

    // For example, package type "npm" and path "x/y.tgz" give "npm@x/y.tgz". Releasables with the
    // same type and path count as one across the whole tree.
    @NonNull
    private String buildReleasableRef(@NonNull ReleasableRecord releasable) {
        return releasable.getPackageType() + "@" + releasable.getPathAndName();
    }
}
