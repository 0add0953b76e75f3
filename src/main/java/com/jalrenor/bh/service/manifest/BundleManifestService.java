/*
 * Builds, stores, reads and merges release-bundle manifests, which are in-toto statements whose
 * predicate lists the bundle's sources and filters and whose subjects describe each bundled item.
 * Creation goes through buildBundleManifest: subjects come from the resolved BundleSourceData, and
 * predicate sources are assembled from the source builds first and then from the request's inner
 * sources in order. The result is saved either signed at the regular manifest path or as an
 * unsigned draft at a separate draft path, and the same two paths are used when reading back.
 * mergeManifests combines a target and a source manifest, renumbering the source manifest's source
 * IDs so both sets can share one predicate. Signing, storing and evidence writing are delegated to
 * helpers inherited from BundleManifestServiceBase, and file access goes through the shared
 * bridgeToArtifactory field.
 */
package com.jalrenor.bh.service.manifest;

import com.google.common.annotations.VisibleForTesting;
import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.consumer.model.BundleItemProperty;
import com.jalrenor.bh.acl.consumer.model.BundleSourceItem;
import com.jalrenor.bh.acl.consumer.model.build.BundleSourceBuild;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.context.BundleVersionContext;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.context.request.evidence.BundleEvidenceCreateContext;
import com.jalrenor.bh.model.bundle.BundleArtifactProperty;
import com.jalrenor.bh.model.enums.bundle.BundleOrigin;
import com.jalrenor.bh.model.enums.type.BundleSourceType;
import com.jalrenor.bh.model.manifest.BundleManifest;
import com.jalrenor.bh.model.manifest.model.InTotoLightweight;
import com.jalrenor.bh.model.manifest.model.InTotoStatement;
import com.jalrenor.bh.model.manifest.model.predicate.BundlePredicate;
import com.jalrenor.bh.model.manifest.model.predicate.BundlePredicateSource;
import com.jalrenor.bh.model.manifest.model.predicate.BundlePredicateSourceArtifact;
import com.jalrenor.bh.model.manifest.model.predicate.BundlePredicateSourceBuild;
import com.jalrenor.bh.model.manifest.model.predicate.BundlePredicateSourceBundle;
import com.jalrenor.bh.model.manifest.model.predicate.BundlePredicateSourcePackage;
import com.jalrenor.bh.model.manifest.model.predicate.LightweightPredicate;
import com.jalrenor.bh.model.manifest.model.resource.Digest;
import com.jalrenor.bh.model.manifest.model.resource.ResourceAnnotations;
import com.jalrenor.bh.model.manifest.model.resource.ResourceDescriptor;
import com.jalrenor.bh.model.source.BundleSourceData;
import com.jalrenor.bh.resource.model.request.bundle.InnerSource;
import com.jalrenor.bh.resource.model.request.bundle.InternalCreateBundleRequest;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputAQLModel;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputArtifactsModel;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputBundleModel;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputBundlesModel;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputPackagesModel;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleSourceFilter;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleSourceFilters;
import com.jalrenor.bh.service.BundleEnvelopeService;
import com.jalrenor.bh.service.BundlePlatformService;
import com.jalrenor.bh.service.BundlePropertiesService;
import com.jalrenor.bh.service.BundleSysConfigService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.util.BundleAuthUtils;
import com.jalrenor.bh.util.BundleEnvelopeUtils;
import com.jalrenor.bh.util.BundleJsonUtils;
import com.jalrenor.bh.util.BundlePathUtils;
import com.jalrenor.bh.validator.BundlePathValidator;
import com.jalrenor.cs.service.CryptoDsseSignaturesService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.security.crypto.signing.dsse.model.Envelope;
import org.jfrog.security.crypto.signing.dsse.util.DsseUtils;

/**
 * Bundle manifest operations. For common operations, see {@link BundleManifestServiceBase}
 */
@Slf4j
public class BundleManifestService extends BundleManifestServiceBase {
    /**
     * Used only by buildResourceDescriptor, to look up an item's properties when the resolved
     * source item carries none.
     */
    private final BundlePropertiesService bundlePropertiesService;

    /**
     * Every dependency is required; all of them except bundlePropertiesService are handed to the
     * base class, which holds the shared fields such as bridgeToArtifactory, bundlePathValidator
     * and bundleEnvelopeService.
     */
    public BundleManifestService(
            @NonNull BundleArtifactoryConsumerBridge bridgeToArtifactory,
            @NonNull CryptoDsseSignaturesService cryptoDsseSignaturesService,
            @NonNull BundleEnvelopeService bundleEnvelopeService,
            @NonNull BundleSysConfigService bundleSysConfigService,
            @NonNull BundlePathValidator bundlePathValidator,
            @NonNull BundlePlatformService bundlePlatformService,
            @NonNull BundlePropertiesService bundlePropertiesService,
            @NonNull BundleRecordService bundleRecordService) {
        // The base constructor takes its arguments in a different order from this constructor's
        // parameters, so keep the positions aligned when adding or reordering dependencies.
        super(bridgeToArtifactory, cryptoDsseSignaturesService, bundleEnvelopeService, bundlePlatformService,
                bundleSysConfigService, bundlePathValidator, bundleRecordService);
        this.bundlePropertiesService = bundlePropertiesService;
    }

    /**
     * Builds a new bundle manifest and stores it with a signature.
     */
    @NonNull
    public BundleManifest createBundleManifest(
            @NonNull BundleVersionCreateContext ctx, @NonNull InternalCreateBundleRequest request, @NonNull BundleSourceData sourceData) {
        // Building happens fully in memory before anything is written, so a failure while
        // resolving build or bundle checksums leaves no manifest behind.
        final BundleManifest manifest = buildBundleManifest(ctx, request, sourceData);
        // Written to the non-draft manifest path with a signature; the same manifest object is
        // returned so callers can use it without reading the stored file back.
        saveSignedBundleManifest(ctx, manifest);
        return manifest;
    }

    /**
     * Signs and stores an already built manifest at the regular manifest path, which
     * readBundleManifest and readBundleManifestEnvelope later read from.
     */
    public void saveSignedBundleManifest(@NonNull BundleVersionCreateContext ctx, @NonNull BundleManifest manifest) {
        String manifestPath = BundlePathUtils.buildBundleManifestFilePath(ctx);
        // The evidence context is derived from the version context and the manifest path, so the
        // signature is tied to the same file location it is stored at.
        BundleEvidenceCreateContext ctxExt = ctx.toBundleEvidenceCreateContext(manifestPath);
        createManifestWithSignature(manifestPath, ctxExt, manifest.getStatement());
    }

    /**
     * Creates and stores a draft bundle manifest, WITHOUT signing it.
     * Returns the built manifest.
     */
    @NonNull
    public BundleManifest createDraftBundleManifest(
            @NonNull BundleVersionCreateContext ctx, @NonNull InternalCreateBundleRequest request, @NonNull BundleSourceData sourceData) {
        final BundleManifest manifest = buildBundleManifest(ctx, request, sourceData);
        saveDraftBundleManifest(ctx, manifest);
        return manifest;
    }

    /**
     * Draft manifests are stored unsigned at a path separate from the signed manifest, so saving a
     * draft never overwrites a signed manifest; getDraftBundleManifest reads this same path back.
     */
    public void saveDraftBundleManifest(@NonNull BundleVersionCreateContext ctx, @NonNull BundleManifest manifest) {
        String manifestPath = BundlePathUtils.buildDraftBundleManifestFilePath(ctx);
        storeManifest(manifestPath, manifest);
    }

    /**
     * Removes the unsigned draft file through the bridge; the signed manifest path is never
     * touched here.
     */
    public void deleteDraftBundleManifest(@NonNull BundleVersionCreateContext ctx) {
        String manifestPath = BundlePathUtils.buildDraftBundleManifestFilePath(ctx);
        bridgeToArtifactory.deleteFile(manifestPath);
    }

    /**
     * Merges two bundle manifests into a combined one.
     * - Statement-level fields from targetManifest are kept unchanged.
     * - Predicate-level fields from targetManifest are kept, except for sources and filters which are merged.
     * - Subjects (resources) are merged:
     *   - If a subject exists in both (by uri + package_type), the one from sourceManifest replaces the one from targetManifest.
     *   - Subjects that exist only in one manifest are kept as-is.
     * - Source IDs from sourceManifest are shifted to avoid conflicts with targetManifest.
     * - Independent sources from sourceManifest are added after the independent sources from targetManifest.
     */
    @NonNull
    public BundleManifest mergeManifests(@NonNull BundleManifest targetManifest, @NonNull BundleManifest sourceManifest) {
        // Statement-level fields such as type and predicate type are copied from this statement
        // through toBuilder, and only subjects and predicate are replaced.
        InTotoStatement<BundlePredicate> existingStatement = targetManifest.getStatement();
        InTotoStatement<BundlePredicate> newStatement = sourceManifest.getStatement();

        // Build a set of (uri, package_type) tuples from the source statement for subject replacement
        Set<String> newArtifactIds = newStatement.getSubjects().stream()
                .map(this::buildSubjectId)
                .collect(Collectors.toSet());

        // Calculate source ID offset to avoid conflicts - find the maximum source ID in the target manifest
        int sourceIdOffset = existingStatement.getPredicate().getSources().stream()
                .mapToInt(BundlePredicateSource::getSourceId)
                .max()
                .orElse(0);

        // If a manifest has only one source, populate unpopulated source_ids on its subjects
        // to avoid ambiguity after merging.
        boolean existingIsSingleSource = existingStatement.getPredicate().getSources().size() == 1;
        // Offset example: target sources with IDs 1, 2 and 3 give an offset of 3, so incoming
        // sources 1 and 2 become 4 and 5; with no target sources the offset is 0 and IDs are kept.
        // Single-source flags are captured before any list is changed.
        boolean newIsSingleSource = newStatement.getPredicate().getSources().size() == 1;

        // Filter existing subjects: remove those that exist in the new manifest (will be replaced by new ones)
        List<ResourceDescriptor> updatedExistingSubjects = existingStatement.getSubjects().stream()
                .filter(subject -> !newArtifactIds.contains(buildSubjectId(subject)))
                .map(subject -> populateSubjectSourceIds(subject, existingIsSingleSource, existingStatement.getPredicate().getSources()))
                .toList();

        // Update new subjects: populate backward compatible source_ids (if single-source) then shift source IDs
        List<ResourceDescriptor> updatedNewSubjects = newStatement.getSubjects().stream()
                .map(subject -> populateSubjectSourceIds(subject, newIsSingleSource, newStatement.getPredicate().getSources()))
                .map(subject -> shiftSubjectSourceIds(subject, sourceIdOffset))
                .toList();

        // Combine all subjects (replaced existing + updated new)
        List<ResourceDescriptor> mergedSubjects = new ArrayList<>(updatedExistingSubjects);
        // Surviving target subjects come first, followed by all incoming subjects; subjects are
        // not deduplicated among themselves, only target subjects matching an incoming ID are
        // dropped.
        mergedSubjects.addAll(updatedNewSubjects);

        // Merge sources: append target manifest sources first, then new manifest sources with shifted IDs
        List<BundlePredicateSource> mergedSources = new ArrayList<>(existingStatement.getPredicate().getSources());

        // Add independent sources from source manifest with adjusted source IDs
        for (BundlePredicateSource source : newStatement.getPredicate().getSources()) {
            // The incoming source objects are updated in place rather than copied, so after the
            // merge sourceManifest's own predicate carries the shifted IDs as well.
            source.setSourceId(source.getSourceId() + sourceIdOffset);
            // Upstream references are shifted by the same offset so they keep pointing at the
            // renumbered sources, for example an upstream ID 1 becomes 4 when the offset is 3.
            source.setUpstreamSourceIds(source.getUpstreamSourceIds().stream()
                    .map(id -> id + sourceIdOffset)
                    .collect(Collectors.toSet()));
            // Target sources keep their order and IDs; incoming sources are appended in their own
            // order after them.
            mergedSources.add(source);
        }

        // Merge filters
        BundleSourceFilters mergedFilters = mergeFilters(existingStatement.getPredicate().getFilters(),
                newStatement.getPredicate().getFilters());

        // Build merged predicate - keep most fields from target manifest
        BundlePredicate mergedPredicate = BundlePredicate.builder()
                .timestamp(existingStatement.getPredicate().getTimestamp())
                .createdBy(existingStatement.getPredicate().getCreatedBy())
                .serviceId(existingStatement.getPredicate().getServiceId())
                .origin(existingStatement.getPredicate().getOrigin())
                .draft(existingStatement.getPredicate().isDraft())
                .sources(mergedSources)
                .filters(mergedFilters)
                .build();

        // Build merged statement
        InTotoStatement<BundlePredicate> mergedStatement = existingStatement.toBuilder()
                .subjects(mergedSubjects)
                .predicate(mergedPredicate)
                .build();

        // The merged manifest is a new object, but its source list holds the same source instances
        // as the inputs.
        return new BundleManifest(mergedStatement);
    }

    /**
     * Builds a unique identifier for a subject based on URI and package type.
     * The URI is normalized with {@link BundlePathUtils#clearBundleItemPath} so that
     * matches are found regardless of duplicate forward slashes in the URI.
     */
    @NonNull
    private String buildSubjectId(@NonNull ResourceDescriptor subject) {
        // Cleanly build the relative path so we can match duplicate items.
        String relativePath = BundlePathUtils.clearBundleItemPath(subject.getUri());
        // Produces keys of the form packageType:path, so two subjects with the same cleaned path
        // but different package types are treated as different items.
        return subject.getAnnotations().getPackageType() + ":" + relativePath;
    }

    /**
     * Back-compatibility populate source IDs for single-source bundle subject.
     */
    @NonNull
    private ResourceDescriptor populateSubjectSourceIds(
            @NonNull ResourceDescriptor subject, boolean isSingleSource, @NonNull List<BundlePredicateSource> sources) {
        // Subjects built by buildResourceDescriptor for a single-source bundle carry an empty ID
        // set, which is what this method fills in.
        Set<Integer> sourceIds = subject.getAnnotations().getSourceIds();
        // Only an empty set is filled, and only when the manifest has exactly one source; subjects
        // of multi-source manifests and subjects that already have IDs are returned unchanged.
        if (sourceIds.isEmpty() && isSingleSource && !sources.isEmpty()) {
            Set<Integer> populatedSourceIds = Set.of(sources.get(0).getSourceId());
            return subject.toBuilder()
                    .annotations(subject.getAnnotations().toBuilder().sourceIds(populatedSourceIds).build())
                    .build();
        }
        // The original descriptor is returned as is, not a copy, whenever no change is needed.
        return subject;
    }

    /**
     * Creates a new ResourceDescriptor with shifted source IDs.
     */
    @NonNull
    private ResourceDescriptor shiftSubjectSourceIds(@NonNull ResourceDescriptor subject, int offset) {
        // Called only for incoming subjects, after populateSubjectSourceIds, so a single-source
        // subject first gets that source's ID and then has it shifted together with the source.
        Set<Integer> sourceIds = subject.getAnnotations().getSourceIds();
        // An empty set stays empty; this happens only when the incoming manifest had several
        // sources or none and the subject was never tagged.
        if (sourceIds.isEmpty()) {
            return subject;
        }

        // Example: IDs {1, 2} with offset 3 become {4, 5}. The result is a new set, and the
        // builder copy leaves the original descriptor untouched.
        Set<Integer> shiftedSourceIds = sourceIds.stream()
                .map(id -> id + offset)
                .collect(Collectors.toSet());

        return subject.toBuilder()
                .annotations(subject.getAnnotations().toBuilder()
                        .sourceIds(shiftedSourceIds)
                        .build())
                .build();
    }

    /**
     * Merges two BundleSourceFilters by combining included and excluded lists.
     * Duplicates are eliminated using a LinkedHashSet to preserve insertion order.
     */
    @NonNull
    private BundleSourceFilters mergeFilters(@NonNull BundleSourceFilters existingFilters,
            @NonNull BundleSourceFilters newFilters) {
        // Target filters come first and incoming ones are appended; a filter that equals one
        // already present, by BundleSourceFilter equality, is kept only once in its first
        // position.
        Set<BundleSourceFilter> mergedIncluded = new LinkedHashSet<>(existingFilters.getIncluded());
        mergedIncluded.addAll(newFilters.getIncluded());

        Set<BundleSourceFilter> mergedExcluded = new LinkedHashSet<>(existingFilters.getExcluded());
        mergedExcluded.addAll(newFilters.getExcluded());

        // Included and excluded lists are merged separately, so the same filter may still appear
        // in both lists.
        return BundleSourceFilters.builder()
                .included(new ArrayList<>(mergedIncluded))
                .excluded(new ArrayList<>(mergedExcluded))
                .build();
    }

    /**
     * Creates an external evidence represented by a descriptor. If the evidence path is a distribution
     * manifest, it is also stored with a signature.
     */
    public void createBundleExternalEvidence(
            @NonNull BundleEvidenceCreateContext ctxExt,
            @NonNull InTotoStatement<Map<?, ?>> descriptor
    ) {
        // The bundle version must already exist; this check runs before any write, so a missing
        // version fails without storing anything.
        bundlePathValidator.validatePathExistence(BundlePathUtils.buildBundleVersionPath(ctxExt));
        String evidencePath = BundlePathUtils.buildManifestPath(ctxExt);
        // Only evidence whose path matches the distribution manifest file pattern is additionally
        // stored as a signed manifest; any other evidence path goes straight to createEvidence.
        if (BundlePathUtils.DISTRIBUTION_MANIFEST_FILE_NAME_PATTERN.matcher(evidencePath).matches()) {
            // A distribution manifest may be written once; an existing file at that path fails the
            // call before signing.
            bundlePathValidator.validatePathNonExistence(evidencePath);
            createManifestWithSignature(evidencePath, ctxExt, descriptor);
        }
        // Runs for every evidence path, including distribution manifests that were just stored
        // with a signature.
        createEvidence(ctxExt, evidencePath, descriptor);
    }

    /**
     * Uses the in-toto v1 statement type and the release-bundle predicate type; the request-based
     * predicate builder unpacks the request's sources, filters and origin.
     */
    @NonNull
    private BundleManifest buildBundleManifest(
            @NonNull BundleVersionCreateContext ctx, @NonNull InternalCreateBundleRequest request, @NonNull BundleSourceData sourceData) {
        // Build statement
        InTotoStatement<BundlePredicate> statement = InTotoStatement.<BundlePredicate>builder()
                .type("https://in-toto.io/Statement/v1")
                .predicateType("https://jalrenor.com/evidence/release-bundle/v1")
                .predicate(buildBundlePredicate(ctx, request, sourceData))
                .subjects(buildSubjects(sourceData))
                .build();

        // The manifest is only built here, not stored; callers choose signed or draft storage.
        return new BundleManifest(statement);
    }

    /**
     * Same construction as the request-based overload, for callers that hold sources, filters and
     * origin directly instead of an InternalCreateBundleRequest.
     */
    @NonNull
    public BundleManifest buildBundleManifest(
            @NonNull BundleVersionCreateContext ctx,
            @NonNull List<InnerSource<?>> sources,
            @NonNull BundleSourceFilters filters,
            @NonNull BundleOrigin origin,
            @NonNull BundleSourceData sourceData
    ) {
        // Build statement
        InTotoStatement<BundlePredicate> statement = InTotoStatement.<BundlePredicate>builder()
                .type("https://in-toto.io/Statement/v1")
                .predicateType("https://jalrenor.com/evidence/release-bundle/v1")
                .predicate(buildBundlePredicate(ctx, sources, filters, origin, sourceData))
                .subjects(buildSubjects(sourceData))
                .build();

        return new BundleManifest(statement);
    }

    /**
     * One subject per resolved source item, in the order sourceData returns them.
     */
    @NonNull
    private List<ResourceDescriptor> buildSubjects(@NonNull BundleSourceData sourceData) {
        return sourceData.getSourceItems().stream()
                .map(sourceItem -> buildResourceDescriptor(sourceItem, sourceData))
                .toList();
    }

    @NonNull
    private ResourceDescriptor buildResourceDescriptor(@NonNull BundleSourceItem sourceItem, @NonNull BundleSourceData sourceData) {
        // Properties already attached to the item are used as given; only an empty list triggers a
        // lookup by repo path.
        List<BundleItemProperty> properties = sourceItem.getProperties();
        if (properties.isEmpty()) {
            // Lookup happens once per item without properties, so a bundle with many such items
            // makes one property request per item.
            properties = bundlePropertiesService.getItemProperties(sourceItem.getRepoPath());
        }
        // Single-source bundles don't use source-ids, leave an empty set
        Set<Integer> sourceIds = sourceData.isSingleSource() ? Set.of() : sourceItem.getSourceIds();

        // The URI is the item's path inside the bundle and the digest is built from the item's
        // checksum as stored in the source item.
        return ResourceDescriptor.builder()
                .uri(BundlePathUtils.buildBundleItemArtifactsPath(sourceItem))
                .digest(new Digest(sourceItem.getChecksum()))
                .annotations(buildResourceAnnotations(sourceItem, properties, sourceIds))
                .build();
    }

    @NonNull
    private ResourceAnnotations buildResourceAnnotations(
            @NonNull BundleSourceItem sourceItem, @NonNull List<BundleItemProperty> properties, @NonNull Set<Integer> sourceIds
    ) {
        // Package metadata, source repository, role and size are copied straight from the source
        // item; only properties and source IDs are prepared by the caller.
        return ResourceAnnotations.builder()
                .packageType(sourceItem.getPackageType())
                .name(sourceItem.getPackageName())
                .version(sourceItem.getPackageVersion())
                .sourceRepoKey(sourceItem.getSourceRepositoryKey())
                .artifactRole(sourceItem.getArtifactRole())
                .size(sourceItem.getSize())
                .properties(buildProperties(properties))
                .sourceIds(sourceIds)
                .build();
    }

    @NonNull
    private List<BundleArtifactProperty> buildProperties(@NonNull List<BundleItemProperty> properties) {
        // Order of properties is preserved; an empty input yields an empty list.
        return properties.stream().map(BundleArtifactProperty::fromItemProperty).toList();
    }

    /**
     * @param ctx bundle context
     * @return parsed bundle manifest
     */
    @NonNull
    public BundleManifest readBundleManifest(@NonNull BundleVersionContext ctx) throws BundleException {
        // Reads the signed manifest from the regular manifest path of the version; drafts are read
        // with getDraftBundleManifest instead.
        Envelope envelope = readBundleManifestEnvelope(ctx);

        return BundleEnvelopeUtils.parseBundleManifest(envelope);
    }

    @NonNull
    public BundleManifest getDraftBundleManifest(@NonNull BundleVersionContext ctx) throws BundleException {
        // Draft manifests are read from the unsigned draft path, the same one
        // saveDraftBundleManifest writes to.
        String repoPath = BundlePathUtils.buildDraftBundleManifestFilePath(ctx);
        // Existence is validated first, so a missing draft fails with the validator's error rather
        // than a read failure.
        bundlePathValidator.validatePathExistence(repoPath);
        // The stream is closed by try-with-resources whether or not parsing succeeds.
        try (InputStream input = bridgeToArtifactory.readFile(repoPath)) {
            return BundleJsonUtils.readCamelCase(input, BundleManifest.class);
        } catch (IOException e) {
            // Read or parse failures with IOException are reported as an internal server error
            // naming the draft path.
            throw BundleExceptionFactory.buildInternalServerException(e, "Failed to retrieve draft bundle manifest at path: %s", repoPath);
        }
    }

    /**
     * Parses the predicate from the lightweight manifest (manifest omitting source data).
     *
     * @param repoPath - Bundle manifest path
     * @return parsed bundle predicate
     */
    @NonNull
    public LightweightPredicate parseLightweightPredicate(@NonNull String repoPath) throws BundleException {
        // Reads the envelope at the given path and delegates to the envelope overload.
        Envelope envelope = bundleEnvelopeService.readEnvelope(repoPath);
        return parseLightweightPredicate(envelope);
    }

    /**
     * Parses the predicate from the lightweight manifest (manifest omitting source data).
     *
     * @param envelope - The DSSE envelope containing the manifest data
     * @return parsed bundle predicate
     */
    @NonNull
    public LightweightPredicate parseLightweightPredicate(@NonNull Envelope envelope) throws BundleException {
        // The DSSE payload is Base64 text; decoding it yields the JSON statement bytes.
        byte[] rawPayload = DsseUtils.decodeBase64(envelope.getPayload());
        // Parsing into the lightweight type reads only the fields that type declares, so the
        // predicate comes back without loading full subject data.
        InTotoLightweight statement = BundleJsonUtils.readCamelCase(rawPayload, InTotoLightweight.class);
        return statement.getPredicate();
    }

    /**
     * @param  ctx bundle context
     * @return signed bundle manifest file
     */
    @NonNull
    public Envelope readBundleManifestEnvelope(@NonNull BundleVersionContext ctx) throws BundleException {
        // Same path that saveSignedBundleManifest writes to for this version.
        String repoPath = BundlePathUtils.buildBundleManifestFilePath(ctx);

        return bundleEnvelopeService.readEnvelope(repoPath);
    }

    @NonNull
    private BundlePredicate buildBundlePredicate(@NonNull BundleVersionCreateContext ctx, @NonNull InternalCreateBundleRequest request, @NonNull BundleSourceData sourceData) {
        // Unpacks the request so both creation entry points share the same predicate builder.
        return buildBundlePredicate(ctx, request.getSources(), request.getFilters(), request.getOrigin(), sourceData);
    }

    @NonNull
    private BundlePredicate buildBundlePredicate(
            @NonNull BundleVersionCreateContext ctx,
            @NonNull List<InnerSource<?>> sources,
            @NonNull BundleSourceFilters filters,
            @NonNull BundleOrigin origin,
            @NonNull BundleSourceData sourceData
    ) {
        // Sources are built before the predicate so build and bundle checksum lookups happen
        // first; a lookup failure aborts before the predicate exists.
        List<BundlePredicateSource> predicateSources = buildBundlePredicateSource(sources, sourceData);
        // Timestamp comes from the context's creation time, the creator from the current
        // authenticated user, and the draft flag from the context, so a draft manifest records
        // that it is a draft.
        return BundlePredicate.builder()
                .timestamp(ctx.formatCreatedDateTime())
                .createdBy(BundleAuthUtils.getCurrentUsername())
                .serviceId(bundlePlatformService.getServiceId())
                .origin(origin)
                .draft(ctx.isDraft())
                .sources(predicateSources)
                .filters(filters)
                .build();
    }

    @NonNull
    @VisibleForTesting
    List<BundlePredicateSource> buildBundlePredicateSource(@NonNull InternalCreateBundleRequest request, @NonNull BundleSourceData sourceData) {
        // Test-visible entry that builds predicate sources from a request's inner sources.
        return buildBundlePredicateSource(request.getSources(), sourceData);
    }

    @NonNull
    @VisibleForTesting
    List<BundlePredicateSource> buildBundlePredicateSource(@NonNull List<InnerSource<?>> innerSources, @NonNull BundleSourceData sourceData) {
        // Build sources derived from sourceData are placed first, then inner-source entries are
        // appended to this same mutable list.
        List<BundlePredicateSource> sources = buildBuildsSources(sourceData);
        for (InnerSource<?> source : innerSources) {
            // Each inner source is mapped by its declared type; the payload is cast to the
            // matching model, so a payload that does not fit its declared type fails with a cast
            // error.
            List<BundlePredicateSource> partialSource = switch (source.getSourceType()) {
                case AQL -> List.of(buildAqlSource(source));
                case ARTIFACTS -> List.of(buildArtifactsSource(source));
                case PACKAGES -> List.of(buildPackagesSource(source));
                case RELEASE_BUNDLES -> buildReleaseBundlesSources(source);
                // Any other source type contributes no entry, so such inner sources do not appear
                // in the predicate.
                default -> List.of();
            };
            // Release-bundle inputs can expand to several entries, one per bundle, while the other
            // handled types add exactly one.
            sources.addAll(partialSource);
        }
        return sources;
    }

    @NonNull
    private BundlePredicateSource buildAqlSource(@NonNull InnerSource<?> source) {
        // The AQL query and source ID are copied as given; no query result is recorded in the
        // predicate.
        BundleInputAQLModel aqlSource = (BundleInputAQLModel) source.getSource();
        return BundlePredicateSource.builder()
                .aql(aqlSource.getAql())
                .sourceId(aqlSource.getSourceId())
                .sourceType(BundleSourceType.AQL)
                .build();
    }

    @NonNull
    private BundlePredicateSource buildArtifactsSource(@NonNull InnerSource<?> source) {
        BundleInputArtifactsModel artifactsModel = (BundleInputArtifactsModel) source.getSource();
        // Each requested artifact is converted individually and the request order is kept.
        List<BundlePredicateSourceArtifact> artifacts = artifactsModel.getArtifacts().stream()
                .map(BundlePredicateSourceArtifact::of)
                .toList();
        return BundlePredicateSource.builder()
                .artifacts(artifacts)
                .sourceId(artifactsModel.getSourceId())
                .sourceType(BundleSourceType.ARTIFACTS)
                .build();
    }

    @NonNull
    private BundlePredicateSource buildPackagesSource(@NonNull InnerSource<?> source) {
        // Each requested package version is converted individually and the request order is kept.
        BundleInputPackagesModel packagesModel = (BundleInputPackagesModel) source.getSource();
        List<BundlePredicateSourcePackage> packageVersions = packagesModel.getPackages().stream()
                .map(BundlePredicateSourcePackage::of)
                .toList();
        return BundlePredicateSource.builder()
                .packageVersions(packageVersions)
                .sourceId(packagesModel.getSourceId())
                .sourceType(BundleSourceType.PACKAGES)
                .build();
    }

    @NonNull
    private List<BundlePredicateSource> buildBuildsSources(@NonNull BundleSourceData sourceData) {
        // A mutable list is needed because buildBundlePredicateSource appends inner sources to it.
        List<BundlePredicateSource> buildSources = new LinkedList<>();
        for (BundleSourceBuild build : sourceData.getSourceBuilds()) {
            // Resolves where the build-info file for this build lives, from its name, number,
            // timestamp and repository.
            String manifestPath = bridgeToArtifactory.getBuildInfoRepoPath(build.getName(), build.getNumber(), build.getTimestamp(), build.getRepo());
            // The build entry records the build-info file's SHA-256 as stored, tying the manifest
            // to that exact build record.
            String sha256 = bridgeToArtifactory.getFileInfo(manifestPath).getSha2();
            buildSources.add(BundlePredicateSource.builder()
                    .builds(List.of(BundlePredicateSourceBuild.of(build, sha256)))
                    .upstreamSourceIds(build.getUpstreamSourceIds())
                    .sourceId(build.getSourceId())
                    .sourceType(BundleSourceType.BUILDS)
                    .build());
        }
        return buildSources;
    }

    @NonNull
    private List<BundlePredicateSource> buildReleaseBundlesSources(@NonNull InnerSource<?> source) {
        List<BundlePredicateSource> bundleSources = new LinkedList<>();
        BundleInputBundlesModel bundlesModel = (BundleInputBundlesModel) source.getSource();
        // Each listed bundle becomes its own source entry with its own source ID, even when they
        // arrive in one inner source.
        for (BundleInputBundleModel bundle : bundlesModel.getReleaseBundles()) {
            String manifestPath = BundlePathUtils.buildBundleManifestFilePath(bundle);
            // The referenced bundle's signed manifest path is resolved and its SHA-256 recorded,
            // so that manifest file has to exist when this runs.
            String sha256 = bridgeToArtifactory.getFileInfo(manifestPath).getSha2();
            bundleSources.add(BundlePredicateSource.builder()
                    .releaseBundles(List.of(BundlePredicateSourceBundle.of(bundle, sha256)))
                    .sourceId(bundle.getSourceId())
                    .sourceType(BundleSourceType.RELEASE_BUNDLES)
                    .build());
        }
        // Entries keep the order of the request's bundle list; an empty list adds nothing.
        return bundleSources;
    }
}
