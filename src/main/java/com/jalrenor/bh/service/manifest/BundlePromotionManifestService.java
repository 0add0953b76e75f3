package com.jalrenor.bh.service.manifest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.BundleSelectorContext;
import com.jalrenor.bh.context.request.evidence.BundleEvidenceCreateContext;
import com.jalrenor.bh.context.request.promotion.PromotionBaseContext;
import com.jalrenor.bh.context.request.promotion.PromotionCreateContext;
import com.jalrenor.bh.model.bundle.BundleArtifact;
import com.jalrenor.bh.model.manifest.PromotionManifest;
import com.jalrenor.bh.model.manifest.model.InTotoStatement;
import com.jalrenor.bh.model.manifest.model.predicate.PromotionPredicate;
import com.jalrenor.bh.model.manifest.model.predicate.PromotionTarget;
import com.jalrenor.bh.model.manifest.model.resource.Digest;
import com.jalrenor.bh.model.manifest.model.resource.ResourceAnnotations;
import com.jalrenor.bh.model.manifest.model.resource.ResourceDescriptor;
import com.jalrenor.bh.resource.model.request.promotion.CreatePromotionRequest;
import com.jalrenor.bh.resource.model.request.promotion.element.PromotionPathMapping;
import com.jalrenor.bh.service.BundleEnvelopeService;
import com.jalrenor.bh.service.BundlePlatformService;
import com.jalrenor.bh.service.BundleSysConfigService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.util.ApplicationContextUtils;
import com.jalrenor.bh.util.BundlePathUtils;
import com.jalrenor.bh.validator.BundlePathValidator;
import com.jalrenor.cs.service.CryptoDsseSignaturesService;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Stream;

import lombok.NonNull;

import org.jfrog.security.crypto.signing.dsse.model.Envelope;

/**
 * A service containing utilities for managing bundle promotion manifests.
 * The manifest is an in-toto statement whose subjects are the promoted artifacts in their target repositories and
 * whose predicate describes the promotion (provenance, timestamp, creator, service id, base URL, operation type,
 * mutability and target).
 */
public class BundlePromotionManifestService extends BundleManifestServiceBase {

    /**
     * {@link TypeReference} used to read the manifest data into {@link InTotoStatement} and {@link PromotionPredicate}.
     */
    private static final TypeReference<InTotoStatement<PromotionPredicate>> MANIFEST_TYPE_REF = new TypeReference<>() {
    };

    public BundlePromotionManifestService(
        @NonNull BundleArtifactoryConsumerBridge bridgeToArtifactory,
        @NonNull CryptoDsseSignaturesService cryptoDsseSignaturesService,
        @NonNull BundleEnvelopeService bundleEnvelopeService,
        @NonNull BundlePathValidator bundlePathValidator,
        @NonNull BundlePlatformService bundlePlatformService,
        @NonNull BundleSysConfigService bundleSysConfigService,
        @NonNull BundleRecordService bundleRecordService) {
        super(bridgeToArtifactory,
            cryptoDsseSignaturesService,
            bundleEnvelopeService,
            bundlePlatformService,
            bundleSysConfigService,
            bundlePathValidator,
            bundleRecordService);
    }

    /**
     * Signs and stores the in-toto promotion manifest. If this is not an AppTrust request, then also creates the
     * promotion evidence.
     *
     * @param <T>             Type of the manifest payload.
     */
    public <T> void signAndStorePromotionManifest(
        @NonNull PromotionCreateContext ctx,
        @NonNull T manifestPayload) {
        // The name depends only on the creation millis. readPromotionManifest derives it the same
        // way, so the stored manifest can be found again from the same context.
        String manifestName = BundlePathUtils.buildPromotionManifestName(ctx.getCreatedMillis());
        BundleEvidenceCreateContext ctxExt = ctx.toBundleEvidenceCreateContext(manifestName);
        String manifestPath = BundlePathUtils.buildManifestPath(ctxExt);

        // sign and store promotion manifest
        createManifestWithSignature(manifestPath, ctxExt, manifestPayload);

        // if not an AppTrust request, then also create the evidence
        if(!ApplicationContextUtils.isAppTrustRequest()) {
            // The evidence takes the same path and payload as the manifest stored just above, so
            // both describe one promotion.
            createEvidence(ctxExt, manifestPath, manifestPayload);
        }
    }

    /**
     * Gives one subject per artifact and target path pair. An artifact promoted to two paths
     * yields two subjects that share its digest and annotations. An empty map yields no subjects.
     */
    @NonNull
    public PromotionManifest buildPromotionManifest(
        @NonNull PromotionCreateContext ctx,
        @NonNull CreatePromotionRequest request,
        @NonNull Map<BundleArtifact, Set<String>> artifactsToTargets,
        @NonNull String createdBy) throws BundleException {
        List<ResourceDescriptor> targetArtifacts = buildTargetArtifacts(artifactsToTargets);

        return buildPromotionManifest(ctx, request, targetArtifacts, createdBy);
    }

    @NonNull
    public PromotionManifest readPromotionManifest(@NonNull PromotionBaseContext ctx) {
        // This must build the same manifest name that signAndStorePromotionManifest built at write
        // time, or the read will miss the stored envelope.
        BundleSelectorContext ctxExt = convertToBundleEvidenceContext(ctx);

        var statement = readManifestPayloadSchema(ctxExt, MANIFEST_TYPE_REF);

        return new PromotionManifest(statement);
    }

    /**
     * Read the in-toto manifest data that is stored in the signed envelope. The caller provides the type of the payload
     * that it expects to read from the manifest using the type reference.
     *
     * @param ctx             Context used to figure out the path to the manifest.
     * @param typeReference   {@link TypeReference} for a generic type, used to read the in-toto manifest data.
     * @param <T>             Type of the payload that will be read from the signed envelope.
     *
     * @return Instance of the manifest data.
     */
    @NonNull
    public <T> T readManifestPayloadSchema(
        @NonNull BundleSelectorContext ctx,
        @NonNull TypeReference<T> typeReference) throws BundleException {

        // The envelope is read first and only then decoded into the caller's type. A payload that
        // does not match typeReference fails during decoding.
        Envelope envelope = readEvidenceSignature(ctx);

        return readEvidencePayload(envelope, typeReference);
    }

    @NonNull
    private static BundleSelectorContext convertToBundleEvidenceContext(@NonNull PromotionBaseContext ctx) {
        String extensionName = BundlePathUtils.buildPromotionManifestName(ctx.getCreatedMillis());

        return ctx.toBundleEvidenceBaseContext(extensionName);
    }

    @NonNull
    private List<ResourceDescriptor> buildTargetArtifacts(
        @NonNull Map<BundleArtifact, Set<String>> artifactsToTargets) {
        // Subjects follow the iteration order of the map and of each set, so their order is not
        // fixed by this method.
        return artifactsToTargets.entrySet().stream()
            .flatMap(entry -> buildTargetArtifacts(entry.getKey(), entry.getValue()))
            .toList();
    }

    @NonNull
    private Stream<ResourceDescriptor> buildTargetArtifacts(
        @NonNull BundleArtifact artifact,
        @NonNull Set<String> targetRepoPaths) {

        // The annotations are built once per artifact and reused for each of its target paths.
        ResourceAnnotations annotations = ResourceAnnotations.builder()
            .packageType(artifact.getPackageType())
            .name(artifact.getPackageName())
            .version(artifact.getPackageVersion())
            .build();
        return targetRepoPaths.stream()
            .map(targetRepoPath -> ResourceDescriptor.builder()
                .uri("/" + targetRepoPath)
                .digest(new Digest(artifact.getSha256()))
                .annotations(annotations)
                .build());
    }

    @NonNull
    private PromotionManifest buildPromotionManifest(
        @NonNull PromotionCreateContext ctx,
        @NonNull CreatePromotionRequest request,
        @NonNull List<ResourceDescriptor> subject,
        @NonNull String createdBy) {
        // Both type strings are fixed. Readers depend on them to tell the statement format and the
        // promotion predicate apart.
        InTotoStatement<PromotionPredicate> statement = InTotoStatement.<PromotionPredicate>builder()
            .type("https://in-toto.io/Statement/v1")
            .subjects(subject)
            .predicateType("https://jalrenor.com/evidence/promotion/v1")
            .predicate(buildBundlePromotionManifestPredicate(ctx, request, createdBy))
            .build();

        return new PromotionManifest(statement);
    }

    @NonNull
    private ResourceDescriptor buildPromotionProvenance(PromotionCreateContext ctx) {
        // The provenance points to the release bundle's own manifest. The package type is always
        // "releasebundles", whatever the promoted artifacts are.
        ResourceAnnotations annotations = ResourceAnnotations.builder()
            .name(ctx.getReleaseBundleName())
            .version(ctx.getReleaseBundleVersion())
            .packageType("releasebundles")
            .build();
        return ResourceDescriptor.builder()
            .uri(buildBundleManifestUri(ctx))
            .digest(new Digest(getBundleManifestSha256(ctx)))
            .annotations(annotations)
            .build();
    }

    @NonNull
    private PromotionPredicate buildBundlePromotionManifestPredicate(
        @NonNull PromotionCreateContext ctx,
        @NonNull CreatePromotionRequest request,
        @NonNull String createdBy) {
        // getPathMappings() must not return null, because it is streamed directly and a null would
        // throw a NullPointerException.
        PromotionTarget target = PromotionTarget.builder()
            .environment(request.getStage())
            .includedRepositoryKeys(request.getIncludedRepositoryKeys())
            .excludedRepositoryKeys(request.getExcludedRepositoryKeys())
            .pathMappings(request.getPathMappings().stream()
                .map(PromotionPathMapping::toPredicate)
                .toList())
            .build();

        // Provenance always holds exactly one entry. The base URL is null when the bridge reports
        // none.
        return PromotionPredicate.builder()
            .timestamp(ctx.formatCreatedDateTime())
            .createdBy(createdBy)
            .serviceId(bundlePlatformService.getServiceId())
            .provenance(List.of(buildPromotionProvenance(ctx)))
            .operationType(ctx.getOperationType())
            .baseUrl(bridgeToArtifactory.getBaseUrl().orElse(null))
            .target(target)
            .mutable(ctx.isMutable())
            .build();
    }

    @NonNull
    private String buildBundleManifestUri(@NonNull PromotionCreateContext ctx) {
        // The joiner adds a leading slash and separates the parts with "/". For repository "rb",
        // name "app" and version "1.0", the result is "/rb/app/1.0/release-bundle.json.evd".
        return new StringJoiner("/", "/", "")
            .add(ctx.getRepositoryKey())
            .add(ctx.getReleaseBundleName())
            .add(ctx.getReleaseBundleVersion())
            .add("release-bundle.json.evd")
            .toString();
    }
}
