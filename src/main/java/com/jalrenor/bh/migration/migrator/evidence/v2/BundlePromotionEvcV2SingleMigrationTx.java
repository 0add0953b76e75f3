/*
 * Rewrites one promotion's old evidence envelope as a new in-toto promotion statement. It reads
 * the envelope from the bundle's extensions directory, base64-decodes its DSSE payload into the
 * deprecated model, and rebuilds the subjects and predicate from it. A provenance entry pointing
 * at the release bundle's own manifest is added. The statement is then signed with the key
 * resolved from the old envelope and stored. After that the promotion record is set to schema V4,
 * and only then is the old envelope deleted.
 */
package com.jalrenor.bh.migration.migrator.evidence.v2;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.BundleEvidenceContext;
import com.jalrenor.bh.context.request.promotion.PromotionCreateContext;
import com.jalrenor.bh.dao.record.PromotionRecord;
import com.jalrenor.bh.migration.BundleMigrationService;
import com.jalrenor.bh.migration.BundleMigrationUtils;
import com.jalrenor.bh.migration.migrator.evidence.v2.model.BundlePromotionArtifactAnnotationV2Deprecated;
import com.jalrenor.bh.migration.migrator.evidence.v2.model.BundlePromotionEvcV2Deprecated;
import com.jalrenor.bh.migration.migrator.evidence.v2.model.BundlePromotionPredicateV2Deprecated;
import com.jalrenor.bh.migration.migrator.evidence.v2.model.BundlePromotionSubjectV2Deprecated;
import com.jalrenor.bh.model.enums.schema.PromotionSchema;
import com.jalrenor.bh.model.manifest.model.InTotoStatement;
import com.jalrenor.bh.model.manifest.model.predicate.PromotionPredicate;
import com.jalrenor.bh.model.manifest.model.predicate.PromotionTarget;
import com.jalrenor.bh.model.manifest.model.resource.Digest;
import com.jalrenor.bh.model.manifest.model.resource.ResourceAnnotations;
import com.jalrenor.bh.model.manifest.model.resource.ResourceDescriptor;
import com.jalrenor.bh.service.BundleEnvelopeService;
import com.jalrenor.bh.service.manifest.BundleManifestService;
import com.jalrenor.bh.service.manifest.BundlePromotionManifestService;
import com.jalrenor.bh.util.BundleJsonUtils;
import com.jalrenor.cs.model.CryptoKeyPairName;

import java.util.List;
import java.util.StringJoiner;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.security.crypto.signing.dsse.model.Envelope;
import org.jfrog.security.crypto.signing.dsse.util.DsseUtils;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
@Slf4j
public class BundlePromotionEvcV2SingleMigrationTx {

    private static final String PATH_DELIMITER = "/";

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;

    private final BundleMigrationService bundleMigrationService;

    private final BundleManifestService bundleManifestService;

    private final BundleEnvelopeService bundleEnvelopeService;

    private final BundlePromotionManifestService bundlePromotionManifestService;

    /**
     * The method is annotated to run in a new transaction, apart from any caller transaction. An
     * empty result from getOrSkipPromotionEvidence means there is nothing to convert, so the call
     * does nothing.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void migratePromotionEvidence(@NonNull BundleEvidenceContext ctxExt, @NonNull PromotionRecord promotion) throws BundleException {
        // For a selector "abc" this resolves the file "abc.json.evd" under the bundle's extensions
        // directory.
        String repoPath = BundleMigrationUtils.buildBundleExtensionsDirPath(ctxExt, getEvidenceNameV3(ctxExt));
        bundleMigrationService.getOrSkipPromotionEvidence(ctxExt, repoPath, promotion, PromotionSchema.V4)
                .ifPresent(envelope -> migratePromotionEvidenceToV4(ctxExt, promotion, envelope, repoPath));
    }

    private void migratePromotionEvidenceToV4(@NonNull BundleEvidenceContext ctxExt,
                                              @NonNull PromotionRecord promotion,
                                              @NonNull Envelope envelopeV3,
                                              @NonNull String repoPath) {
        // The signing key is resolved from the old envelope before its payload is decoded, so the
        // new manifest is signed with the key that the service picks for this envelope.
        CryptoKeyPairName signingKey = bundleMigrationService.getSigningKey(envelopeV3, ctxExt.getReleaseBundleName(), ctxExt.getReleaseBundleVersion());
        BundlePromotionEvcV2Deprecated evidenceV2 = getBundlePromotionEvidenceV2(envelopeV3);
        InTotoStatement<PromotionPredicate> evidenceV3 = toBundlePromotionEvidence(ctxExt, evidenceV2);
        PromotionCreateContext promotionCreateContext = buildPromotionCreateContext(ctxExt, promotion, signingKey);
        // Store, schema update and delete run in this order. If signing or storing throws, the
        // later steps are not reached: the record stays V3 and the old envelope is kept, so a
        // later run can retry this promotion.
        bundlePromotionManifestService.signAndStorePromotionManifest(promotionCreateContext, evidenceV3);
        BundleMigrationUtils.updatePromotionRecordSchema(bridgeToArtifactory.getJdbcHelper(), PromotionSchema.V4, promotion.getPromotionId());
        bundleEnvelopeService.deleteEnvelope(repoPath);
    }

    @NonNull
    private InTotoStatement<PromotionPredicate> toBundlePromotionEvidence(@NonNull BundleEvidenceContext ctxExt,
                                                                          @NonNull BundlePromotionEvcV2Deprecated evidenceV2) {
        // The statement type and predicate type are fixed strings. Subjects come from the old
        // evidence, and the predicate combines old fields with freshly built provenance.
        return InTotoStatement.<PromotionPredicate>builder()
                .type("https://in-toto.io/Statement/v1")
                .subjects(buildBundlePromotionSubjects(evidenceV2))
                .predicateType("https://jalrenor.com/evidence/promotion/v1")
                .predicate(buildBundlePromotionPredicate(evidenceV2, ctxExt))
                .build();
    }

    @NonNull
    private PromotionPredicate buildBundlePromotionPredicate(@NonNull BundlePromotionEvcV2Deprecated evidenceV2,
                                                             @NonNull BundleEvidenceContext ctxExt) {
        // The timestamp is read from the top level of the old evidence; creator, service id and
        // target come from its predicate.
        BundlePromotionPredicateV2Deprecated predicateV2 = evidenceV2.getPredicate();
        return PromotionPredicate.builder()
                .timestamp(evidenceV2.getTimestamp())
                .createdBy(predicateV2.getCreatedBy())
                .serviceId(predicateV2.getServiceId())
                .provenance(buildBundlePromotionProvenance(ctxExt))
                .target(buildBundlePromotionTarget(predicateV2))
                .build();
    }

    @NonNull
    private List<ResourceDescriptor> buildBundlePromotionProvenance(@NonNull BundleEvidenceContext ctxExt) {
        // The URI is built as a leading slash plus the joined parts. With repository "rb", name
        // "app" and version "1.0" it is "/rb/app/1.0/release-bundle.json.evd".
        String uri = PATH_DELIMITER + new StringJoiner(PATH_DELIMITER)
                .add(ctxExt.getRepositoryKey())
                .add(ctxExt.getReleaseBundleName())
                .add(ctxExt.getReleaseBundleVersion())
                .add("release-bundle.json.evd");
        // The digest is the SHA-256 of the bundle's current manifest, looked up through the
        // manifest service rather than taken from the old evidence.
        String sha256 = bundleManifestService.getBundleManifestSha256(ctxExt);
        ResourceAnnotations annotation = ResourceAnnotations.builder()
                .name(ctxExt.getReleaseBundleName())
                .version(ctxExt.getReleaseBundleVersion())
                .packageType("releasebundles")
                .build();
        // Provenance always holds exactly one entry: the release bundle itself, tagged with
        // package type "releasebundles".
        return List.of(ResourceDescriptor.builder()
                .uri(uri)
                .digest(new Digest(sha256))
                .annotations(annotation)
                .build());
    }

    @NonNull
    private PromotionTarget buildBundlePromotionTarget(@NonNull BundlePromotionPredicateV2Deprecated predicateV2) {
        // The environment and the included and excluded repository key lists are copied unchanged
        // from the old predicate.
        return PromotionTarget.builder()
                .environment(predicateV2.getEnvironment())
                .includedRepositoryKeys(predicateV2.getIncludedRepositoryKeys())
                .excludedRepositoryKeys(predicateV2.getExcludedRepositoryKeys())
                .build();
    }

    @NonNull
    private List<ResourceDescriptor> buildBundlePromotionSubjects(@NonNull BundlePromotionEvcV2Deprecated evidenceV2) {
        // Subjects whose package type is "releasebundles" are dropped, since the bundle is already
        // described in provenance. For subjects [docker artifact, release bundle], only the docker
        // artifact remains. An empty subject list yields an empty list.
        return evidenceV2.getSubject().stream()
                .filter(this::isNotReleaseBundleSubject)
                .map(this::buildBundlePromotionSubject)
                .toList();
    }

    @NonNull
    private ResourceDescriptor buildBundlePromotionSubject(@NonNull BundlePromotionSubjectV2Deprecated subjectV2) {
        // The old URI has no leading slash, so one is added: "repo/dir/file" becomes
        // "/repo/dir/file". Only the SHA-256 value of the old digest is carried over.
        return ResourceDescriptor.builder()
                .uri(PATH_DELIMITER + subjectV2.getUri())
                .digest(new Digest(subjectV2.getDigest().getSha256()))
                .annotations(buildBundlePromotionArtifactAnnotation(subjectV2.getAnnotations()))
                .build();
    }

    @NonNull
    private ResourceAnnotations buildBundlePromotionArtifactAnnotation(@NonNull BundlePromotionArtifactAnnotationV2Deprecated annotationV2) {
        // Only the package type is copied into the new annotations; name and version are left
        // unset for artifact subjects.
        return ResourceAnnotations.builder()
                .packageType(annotationV2.getPackageType())
                .build();
    }

    @NonNull
    private BundlePromotionEvcV2Deprecated getBundlePromotionEvidenceV2(@NonNull Envelope envelope) {
        // The DSSE payload is stored base64-encoded, so it is decoded to raw JSON bytes before
        // being read as camel-case JSON into the deprecated model.
        byte[] rawPayload = DsseUtils.decodeBase64(envelope.getPayload());
        return BundleJsonUtils.readCamelCase(rawPayload, BundlePromotionEvcV2Deprecated.class);
    }

    @NonNull
    private PromotionCreateContext buildPromotionCreateContext(@NonNull BundleEvidenceContext ctxExt,
                                                               @NonNull PromotionRecord promotionRecord,
                                                               @NonNull CryptoKeyPairName signingKey) {
        // The creation time is the promotion record's createdAt, the same value the migrator used
        // to build the context's selector.
        return PromotionCreateContext.builder()
                .createdMillis(promotionRecord.getCreatedAt())
                .signingKeyName(signingKey.getName())
                .releaseBundleVersion(ctxExt.getReleaseBundleVersion())
                .releaseBundleName(ctxExt.getReleaseBundleName())
                .repositoryKey(ctxExt.getRepositoryKey())
                .build();
    }

    @NonNull
    private String getEvidenceNameV3(@NonNull BundleEvidenceContext ctxExt) {
        // Appends the fixed ".json.evd" suffix, so selector "abc" gives "abc.json.evd".
        return ctxExt.getSelector() + ".json.evd";
    }

    private boolean isNotReleaseBundleSubject(@NonNull BundlePromotionSubjectV2Deprecated subject) {
        // The package type is compared ignoring case, so "ReleaseBundles" is also treated as a
        // release bundle subject.
        return !"releasebundles".equalsIgnoreCase(subject.getAnnotations().getPackageType());
    }
}
