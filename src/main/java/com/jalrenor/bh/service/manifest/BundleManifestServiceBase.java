package com.jalrenor.bh.service.manifest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.BundleSelectorContext;
import com.jalrenor.bh.context.BundleVersionContext;
import com.jalrenor.bh.context.request.evidence.BundleEvidenceCreateContext;
import com.jalrenor.bh.model.manifest.model.InTotoStatement;
import com.jalrenor.bh.model.manifest.model.predicate.PromotionPredicate;
import com.jalrenor.bh.model.manifest.model.resource.Digest;
import com.jalrenor.bh.model.manifest.model.resource.ResourceDescriptor;
import com.jalrenor.bh.service.BundleEnvelopeService;
import com.jalrenor.bh.service.BundlePlatformService;
import com.jalrenor.bh.service.BundleSysConfigService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.util.BundleAuthUtils;
import com.jalrenor.bh.util.BundleDateTimeUtils;
import com.jalrenor.bh.util.BundleJsonUtils;
import com.jalrenor.bh.util.BundlePathUtils;
import com.jalrenor.bh.validator.BundlePathValidator;
import com.jalrenor.cs.service.CryptoDsseSignaturesService;

import jakarta.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.jfrog.security.crypto.signing.dsse.model.Envelope;
import org.jfrog.security.crypto.signing.dsse.util.DsseUtils;

@Slf4j
@RequiredArgsConstructor
public abstract class BundleManifestServiceBase {

    /**
     * Generic predicate type so evidence of any predicate shape can be read without a dedicated
     * class.
     */
    private static final TypeReference<InTotoStatement<Map<Object, Object>>> EVIDENCE_GENERIC_PREDICATE_TYPE_REF =
            new TypeReference<>() {
            };

    protected final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    protected final CryptoDsseSignaturesService cryptoDsseSignaturesService;
    protected final BundleEnvelopeService bundleEnvelopeService;
    protected final BundlePlatformService bundlePlatformService;
    protected final BundleSysConfigService bundleSysConfigService;
    protected final BundlePathValidator bundlePathValidator;
    protected final BundleRecordService bundleRecordService;

    /**
     * Reads the DSSE evidence manifest as a generic InTotoStatement
     *
     * @param ctx: The selector context for the bundle
     * @return An InTotoStatement
     * @throws BundleException for any error
     */
    @NonNull
    public InTotoStatement<Map<Object, Object>> readEvidencePayload(@NonNull BundleSelectorContext ctx) throws BundleException {
        Envelope envelope = readEvidenceSignature(ctx);
        return readEvidencePayload(envelope, EVIDENCE_GENERIC_PREDICATE_TYPE_REF);
    }

    /**
     * Reads the raw DSSE envelop to the request type. This allows reading the entire DSSE content (including any
     * side data like markdown) with a specialized type parameter (see {@link InTotoStatementExt}.
     *
     * @param envelope:      The DSSE to read
     * @param typeReference: The type to deserialize the DSSE payload to
     * @return: The DSSE contents
     * @throws BundleException: whenever there's a reading error
     */
    @NonNull
    public <T> T readEvidencePayload(@NonNull Envelope envelope,
                                     @NonNull TypeReference<T> typeReference) throws BundleException {
        // The envelope payload is base64, so it is decoded before being parsed as JSON.
        byte[] rawPayload = DsseUtils.decodeBase64(envelope.getPayload());
        // The payload is parsed and then passed through convertCamelCase with the same type
        // reference, so the result has the requested type T.
        T descriptor = BundleJsonUtils.readCamelCase(rawPayload, typeReference);
        return BundleJsonUtils.convertCamelCase(descriptor, typeReference);
    }

    /**
     * Reads the DSSE signature
     *
     * @param ctx the selector for this bundle
     * @return the DSSE envelope with the payload as base64
     * @throws BundleException for any errors
     */
    @NonNull
    public Envelope readEvidenceSignature(@NonNull BundleSelectorContext ctx) throws BundleException {
        String repoPath = BundlePathUtils.buildManifestPath(ctx);
        return bundleEnvelopeService.readEnvelope(repoPath);
    }

    /**
     * Creates a DSSE JSON signature of the manifest payload, the manifest is signed as a whole.
     *
     * @param manifestPath:    The full path to the evidence manifest
     * @param ctx:             The evidence context for this call
     * @param manifestPayload: A generic data structure to sign
     */
    protected <T> void createManifestWithSignature(@NonNull String manifestPath,
                                                    @NonNull BundleEvidenceCreateContext ctx,
                                                    @NonNull T manifestPayload) {
        // The existence check comes before signing, so an existing manifest is rejected before any
        // signing call and is never overwritten.
        bundlePathValidator.validatePathNonExistence(manifestPath);

        final String keyName = ctx.getSigningKeyName();
        byte[] rawPayload = BundleJsonUtils.writeBytesCamelCase(manifestPayload);
        // The in-toto media type is the DSSE payload type recorded in the signature.
        Envelope envelope = cryptoDsseSignaturesService.createSignature(keyName, "application/vnd.in-toto+json", rawPayload);

        // Write the raw DSSE signature under the signed DSSE path
        bundleEnvelopeService.storeEnvelope(manifestPath, envelope);
    }

    /**
     * Stores the manifest file in Artifactory
     *
     * @param manifestPath:    The full path to store the manifest
     * @param manifestPayload: The raw data to store, no signature will be attached
     */
    protected <T> void storeManifest(@NonNull String manifestPath, @NonNull T manifestPayload) {
        // Written as camelCase JSON with no envelope, so readers must not expect a DSSE signature
        // at this path.
        byte[] rawPayload = BundleJsonUtils.writeBytesCamelCase(manifestPayload);
        bridgeToArtifactory.storeFile(manifestPath, rawPayload);
    }

    /**
     * Creates a DSSE Evidence for the manifest, the evidence is signed as a whole and subject to the manifest/bundle.
     * In contrast with {@link #createManifestWithSignature(String, BundleEvidenceCreateContext, Object)}, the
     * manifest that is the subject of the evidence is not part of the final content.
     *
     * @param ctx:             The evidence context for this call
     * @param manifestPath:    The path to the manifest to create an evidence for
     * @param manifestPayload: The raw manifest that the evidence describes
     */
    protected <T> void createEvidence(@NonNull BundleEvidenceCreateContext ctx,
                                       @NonNull String manifestPath,
                                       @NonNull T manifestPayload) {
        // With evidence disabled nothing is built, signed or stored, and no error is raised.
        if (!bundleSysConfigService.isEvidenceEnabled()) {
            return;
        }

        // The promotion pattern is checked before the distribution pattern, so a path matching
        // both is treated as a promotion.
        if (BundlePathUtils.PROMOTION_MANIFEST_FILE_NAME_PATTERN.matcher(manifestPath).matches()) {
            // The casts are unchecked. A payload whose predicate is not a PromotionPredicate or a
            // Map only fails later, when the predicate is read.
            @SuppressWarnings("unchecked")
            InTotoStatement<PromotionPredicate> payload = (InTotoStatement<PromotionPredicate>) manifestPayload;

            // Special case for promotion (mutable bundle) evidence
            // In this case the evidence is stored in the repository's .evidence folder
            InTotoStatementExt<PromotionPredicate> evd = createPromotionEvidence(ctx, payload);
            // Promotion evidence is written directly under the repository's .evidence folder,
            // unlike the other kinds, which go through createEvidenceBySubject.
            deployInternalEvidence(ctx, evd, manifestPath, ctx.getSigningKeyName());
        } else if (BundlePathUtils.DISTRIBUTION_MANIFEST_FILE_NAME_PATTERN.matcher(manifestPath).matches()) {
            // Special case for distribution evidence
            @SuppressWarnings("unchecked")
            InTotoStatement<Map<?, ?>> payload = (InTotoStatement<Map<?, ?>>) manifestPayload;
            InTotoStatementExt<Map<?, ?>> evd = buildDistributionEvidence(ctx, payload);
            deployEvidence(ctx, evd, ctx.getSigningKeyName());
        } else {
            // Externally created evidence can get the current user/date-time
            @SuppressWarnings("unchecked")
            InTotoStatement<Map<?, ?>> payload = (InTotoStatement<Map<?, ?>>) manifestPayload;
            InTotoStatementExt<Map<?, ?>> evd = buildExternalEvidence(ctx, payload);
            deployEvidence(ctx, evd, ctx.getSigningKeyName());
        }
    }

    @NonNull
    public String getBundleManifestSha256(@NonNull BundleVersionContext ctx) throws BundleException {
        String repoPath = BundlePathUtils.buildBundleManifestFilePath(ctx);
        // sha2 is the SHA-256 of the stored bundle manifest file, used as the evidence subject
        // digest.
        return bridgeToArtifactory.getFileInfo(repoPath).getSha2();
    }

    private void deployInternalEvidence(@NonNull BundleEvidenceCreateContext ctx,
                                         @NonNull InTotoStatementExt<PromotionPredicate> statement,
                                         @NonNull String manifestPath,
                                         @NonNull String signingKeyName) {
        // The whole statement, including createdAt, createdBy, stage and markdown, is covered by
        // the signature.
        byte[] evdRaw = BundleJsonUtils.writeBytesCamelCase(statement);
        Envelope evp = cryptoDsseSignaturesService.createSignature(signingKeyName, "application/vnd.in-toto+json", evdRaw);

        String subjectRepoPath = BundlePathUtils.buildBundleManifestFilePath(ctx);
        // The subject digest is that of the bundle manifest file, not of the promotion manifest
        // passed in.
        String subjectSha256 = getBundleManifestSha256(ctx);

        String evidencePath = buildEvidenceRepoPath(manifestPath, subjectRepoPath, subjectSha256);
        bundleEnvelopeService.storeEnvelope(evidencePath, evp);

        // Also attach the subject and createdBy properties to allow filtering
        int index = subjectRepoPath.indexOf("/");
        // With no "/" in subjectRepoPath, index is -1 and the whole path is used as the subject
        // path.
        String subjectPath = subjectRepoPath.substring(index + 1);
        // List.of rejects null, so a promotion predicate without createdBy fails here, after the
        // envelope has already been stored.
        bridgeToArtifactory.addProperties(evidencePath, Map.of(
                "evidence.subject.path", List.of(subjectPath),
                "evidence.created-by", List.of(statement.getPredicate().getCreatedBy())
                                                              ));
    }

    /**
     * Serialises the signed envelope and hands it to the bridge keyed by the bundle manifest path;
     * the evidence location is not chosen here.
     */
    private void deployEvidence(@NonNull BundleEvidenceCreateContext ctx,
                                 @NonNull InTotoStatementExt<?> statement,
                                 @NonNull String signingKeyName) {
        byte[] evdRaw = BundleJsonUtils.writeBytesCamelCase(statement);
        Envelope evp = cryptoDsseSignaturesService.createSignature(signingKeyName, "application/vnd.in-toto+json", evdRaw);

        String subjectRepoPath = BundlePathUtils.buildBundleManifestFilePath(ctx);
        byte[] envelopeRaw = BundleJsonUtils.writeBytesCamelCase(evp);
        InputStream content = new ByteArrayInputStream(envelopeRaw);
        bridgeToArtifactory.createEvidenceBySubject(subjectRepoPath, content);
    }

    /**
     * Builds the promotion (mutable bundle) evidence from the promotion manifest
     *
     * @param ctx:             Evidence context creation object
     * @param manifestPayload: The promotion manifest, including its markdown
     * @return: An InTotoStatementExt object that is not yet signed.
     */
    @NonNull
    private InTotoStatementExt<PromotionPredicate> createPromotionEvidence(
            @NonNull BundleEvidenceCreateContext ctx,
            @NonNull InTotoStatement<PromotionPredicate> manifestPayload) {
        return buildEvidence(
                ctx,
                manifestPayload.getPredicateType(),
                reBuildPromotionPredicate(manifestPayload.getPredicate()),
                manifestPayload.getPredicate().getTimestamp(),
                manifestPayload.getPredicate().getCreatedBy(),
                manifestPayload.getPredicate().getTarget().getEnvironment(),
                manifestPayload.getMarkdown());
    }

    @NonNull
    private InTotoStatementExt<Map<?, ?>> buildDistributionEvidence(@NonNull BundleEvidenceCreateContext ctx, @NonNull InTotoStatement<Map<?, ?>> manifestPayload) {
        return buildEvidence(
                ctx,
                manifestPayload.getPredicateType(),
                manifestPayload.getPredicate(),
                (String) manifestPayload.getPredicate().get("timestamp"),   // Timestamp is reflected in the predicate
                (String) manifestPayload.getPredicate().get("createdBy"),   // createdBy is reflected in the predicate
                bundleRecordService.getBundleSummaryRecord(ctx).getCurrentStage(),
                manifestPayload.getMarkdown());
    }

    @NonNull
    private InTotoStatementExt<Map<?, ?>> buildExternalEvidence(
            @NonNull BundleEvidenceCreateContext ctx,
            @NonNull InTotoStatement<Map<?, ?>> manifestPayload) {
        return buildEvidence(
                ctx,
                manifestPayload.getPredicateType(),
                manifestPayload.getPredicate(),
                BundleDateTimeUtils.formatIsoDateTime(Instant.now().toEpochMilli()),
                BundleAuthUtils.getCurrentUsername(),
                bundleRecordService.getBundleSummaryRecord(ctx).getCurrentStage(),
                manifestPayload.getMarkdown());
    }

    @NonNull
    private PromotionPredicate reBuildPromotionPredicate(@NonNull PromotionPredicate predicate) {
        // Only these seven fields are carried into the evidence predicate; any other field of the
        // source predicate is left at the builder default.
        return PromotionPredicate.builder()
                .timestamp(predicate.getTimestamp())
                .createdBy(predicate.getCreatedBy())
                .serviceId(predicate.getServiceId())
                .operationType(predicate.getOperationType())
                .baseUrl(predicate.getBaseUrl())
                .target(predicate.getTarget())
                .mutable(predicate.isMutable())
                .build();
    }

    /**
     * Build the evidence DSSE
     *
     * @param ctx:         Evidence context to get the subject information
     * @param predicateType:    The predicate type as described by in-toto
     * @param predicate:    The actual predicate data
     * @param createdAt:    Creation timestamp
     * @param createdBy:    The user that initiated the evidence (may diff from the one that actually produced the evidence)
     * @param stage:        The optional release lifecycle stage
     * @param markdown:     The optional markdown description
     * @param <T>:          The type of the predicate
     * @return: An unsigned InTotoStatementExt object (see {@link #deployEvidence(BundleEvidenceCreateContext, InTotoStatementExt, String)})
     */
    @NonNull
    private <T> InTotoStatementExt<T> buildEvidence(
            @NonNull BundleEvidenceCreateContext ctx,
            @NonNull String predicateType,
            @NonNull T predicate,
            @NonNull String createdAt,
            @NonNull String createdBy,
            @Nullable String stage,
            @Nullable String markdown) {
        // The subject holds only the digest of the bundle manifest, with no name or URI. Each call
        // does a fresh file-info lookup.
        Digest digest = new Digest(getBundleManifestSha256(ctx));
        ResourceDescriptor subject = ResourceDescriptor.builder().digest(digest).build();
        return InTotoStatementExt.<T>builder()
                .type("https://in-toto.io/Statement/v1")
                .subjects(List.of(subject)).predicateType(predicateType)
                .predicate(predicate)
                .createdAt(createdAt)
                .createdBy(createdBy)
                .stage(stage)
                .markdown(markdown)
                .build();
    }

    @NonNull
    public String buildEvidenceRepoPath(@NonNull String manifestPath,
                                         @NonNull String subjectRepoPath,
                                         @NonNull String subjectSha256) {
        // Example: manifestPath "bundles/app/1.0/promotion-1.json.evd" and subjectRepoPath
        // "bundles-repo/app/1.0/manifest.json" give "bundles-repo/.evidence/<sha256 hex of
        // "app/1.0/manifest.json">/<subjectSha256>/promotion-1.json". replace removes every ".evd"
        // in the file name, not only a trailing one.
        String[] evidenceNameParts = manifestPath.split("/");
        String evidenceName = evidenceNameParts[evidenceNameParts.length - 1].replace(".evd", "");
        // subjectRepoPath must contain a "/"; without one indexOf returns -1 and substring(0, -1)
        // throws StringIndexOutOfBoundsException.
        int index = subjectRepoPath.indexOf("/");
        String repoKey = subjectRepoPath.substring(0, index);
        String subjectPath = subjectRepoPath.substring(index + 1);
        return new StringJoiner("/")
                .add(repoKey)
                .add(".evidence")
                .add(DigestUtils.sha256Hex(subjectPath))
                .add(subjectSha256)
                .add(evidenceName)
                .toString();
    }

    /**
     * Extends the plain statement with createdAt, createdBy, stage and markdown, which become part
     * of the signed evidence payload.
     */
    @SuppressWarnings({"squid:S116", "squid:S1700"})
    @Getter
    @EqualsAndHashCode
    @ToString
    @Builder(toBuilder = true)
    @JsonDeserialize(builder = InTotoStatementExt.InTotoStatementExtBuilder.class)
    public static final class InTotoStatementExt<T> {
        // The JSON names "_type" and "subject" follow the in-toto statement field names, not the
        // Java names.
        @JsonProperty("_type")
        private final String type;

        @JsonProperty("subject")
        private final List<ResourceDescriptor> subjects;

        private final String predicateType;

        private final T predicate;

        /**
         * Time this evidence was created
         */
        private final String createdAt;

        /**
         * The user that created the evidence. See {@link #createdAt} for the time this evidence was created.
         */
        private final String createdBy;

        /**
         * The optional release lifecycle stage of the evidence
         */
        @JsonInclude(JsonInclude.Include.NON_NULL)
        private final String stage;

        /**
         * The markdown description of the evidence
         */
        @Nullable
        @JsonInclude(JsonInclude.Include.NON_NULL)
        private final String markdown;

        // An empty prefix matches the Lombok builder methods, which are named after the fields
        // with no "with" prefix.
        @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
        public static class InTotoStatementExtBuilder<T> {
        }
    }
}
