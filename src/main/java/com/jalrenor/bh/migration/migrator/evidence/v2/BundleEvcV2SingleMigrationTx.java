/*
 * Moves a single bundle's signed evidence from the V2 layout to a V3 in-toto statement. The
 * existing envelope at the bundle's manifest path is fetched, its base64 payload is decoded into
 * the deprecated V2 model, and that model is mapped field by field into an InTotoStatement. The
 * new statement is serialized, signed as a DSSE envelope, and stored at the same manifest path,
 * then the bundle record is updated to schema V3 with the new signing key name.
 */
package com.jalrenor.bh.migration.migrator.evidence.v2;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.consumer.model.BundleItemProperty;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.migration.BundleMigrationService;
import com.jalrenor.bh.migration.BundleMigrationUtils;
import com.jalrenor.bh.migration.migrator.evidence.v2.model.BundleArtifactAnnotationV2Deprecated;
import com.jalrenor.bh.migration.migrator.evidence.v2.model.BundleEvcV2Deprecated;
import com.jalrenor.bh.migration.migrator.evidence.v2.model.BundleSubjectV2Deprecated;
import com.jalrenor.bh.model.bundle.BundleArtifactProperty;
import com.jalrenor.bh.model.enums.schema.BundleSchema;
import com.jalrenor.bh.model.manifest.model.InTotoStatement;
import com.jalrenor.bh.model.manifest.model.predicate.BundlePredicate;
import com.jalrenor.bh.model.manifest.model.resource.Digest;
import com.jalrenor.bh.model.manifest.model.resource.ResourceAnnotations;
import com.jalrenor.bh.model.manifest.model.resource.ResourceDescriptor;
import com.jalrenor.bh.service.BundleEnvelopeService;
import com.jalrenor.bh.util.BundleJsonUtils;
import com.jalrenor.bh.util.BundlePathUtils;
import com.jalrenor.bh.util.BundleSignatureUtils;
import com.jalrenor.cs.model.CryptoKeyPairName;
import com.jalrenor.cs.service.CryptoDsseSignaturesService;

import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.security.crypto.signing.dsse.model.Envelope;
import org.jfrog.security.crypto.signing.dsse.util.DsseUtils;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@AllArgsConstructor
public class BundleEvcV2SingleMigrationTx {

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final CryptoDsseSignaturesService cryptoService;
    private final BundleMigrationService bundleMigrationService;
    private final BundleEnvelopeService bundleEnvelopeService;

    /**
     * Runs in a new transaction, suspending any caller transaction. An empty result from
     * getOrSkipBundleEvidence means the bundle is skipped and nothing is written.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void migrateBundleEvidence(@NonNull BundleRecord bundle) throws BundleException {
        BundleVersionBaseContext ctx = BundleMigrationUtils.buildBundleVersionCtx(bundle);
        String repoPath = BundlePathUtils.buildBundleManifestFilePath(ctx);
        Optional<Envelope> envelopeIfMigrate = bundleMigrationService.getOrSkipBundleEvidence(repoPath, bundle, BundleSchema.V3);
        envelopeIfMigrate.ifPresent(envelope -> migrateBundleEvidenceToV3(ctx, bundle, envelope));
    }

    private void migrateBundleEvidenceToV3(
            @NonNull BundleVersionBaseContext ctx,
            @NonNull BundleRecord bundle,
            @NonNull Envelope envelopeV2) {
        BundleEvcV2Deprecated bundleEvidenceV2 = readBundleEvidenceV2(envelopeV2);
        createBundleEvidence(ctx, bundle, envelopeV2, bundleEvidenceV2);
    }

    private void createBundleEvidence(
            @NonNull BundleVersionBaseContext ctx,
            @NonNull BundleRecord bundle,
            @NonNull Envelope envelopeV2,
            @NonNull BundleEvcV2Deprecated bundleEvidenceV2) {
        // Order matters here: the payload must be serialized before signing, and the record is
        // changed to V3 only after the new envelope has been stored, so a failure part way leaves
        // the record still marked V2.
        InTotoStatement<BundlePredicate> bundleEvidenceV3 = toBundleEvidence(bundleEvidenceV2);
        byte[] rawPayload = BundleJsonUtils.writeBytesCamelCase(bundleEvidenceV3);
        // The signing key is resolved from the old V2 envelope together with the bundle name and
        // version, and the new envelope is signed with that key as an in-toto JSON payload.
        CryptoKeyPairName signingKey = bundleMigrationService.getSigningKey(envelopeV2, ctx.getReleaseBundleName(), ctx.getReleaseBundleVersion());
        Envelope envelope = cryptoService.createSignature(signingKey.getName(), "application/vnd.in-toto+json", rawPayload);
        bundleEnvelopeService.storeEnvelope(BundlePathUtils.buildBundleManifestFilePath(ctx), envelope);
        // The key name stored on the record is read back from the new envelope, not taken from
        // signingKey.
        BundleMigrationUtils.updateBundleRecordSchemaAndSigningKeyName(
                bridgeToArtifactory.getJdbcHelper(), BundleSchema.V3, BundleSignatureUtils.getSigningKeyName(envelope), bundle.getBundleId());
    }

    @NonNull
    private InTotoStatement<BundlePredicate> toBundleEvidence(@NonNull BundleEvcV2Deprecated bundleEvidenceV2) {
        return InTotoStatement.<BundlePredicate>builder()
                .type("https://in-toto.io/Statement/v1")
                .subjects(buildBundleSubjects(bundleEvidenceV2))
                .predicateType("https://jalrenor.com/evidence/release-bundle/v1")
                .predicate(buildBundlePredicate(bundleEvidenceV2))
                .build();
    }

    @NonNull
    private List<ResourceDescriptor> buildBundleSubjects(@NonNull BundleEvcV2Deprecated bundleEvidenceV2) {
        // One resource descriptor per V2 subject, keeping the original order; an empty subject
        // list gives an empty subjects list.
        return bundleEvidenceV2.getSubject()
                .stream()
                .map(this::buildBundleSubject)
                .toList();
    }

    @NonNull
    private ResourceDescriptor buildBundleSubject(@NonNull BundleSubjectV2Deprecated subject) {
        String packageType = subject.getAnnotations().getPackageType();
        // The URI is prefixed with "artifacts" and the package type, so package type "docker" and
        // URI "repo/img/1.0" give "artifacts/docker/repo/img/1.0"; a null package type is joined
        // as the text "null".
        StringJoiner uri = new StringJoiner("/")
                .add("artifacts")
                .add(packageType)
                .add(subject.getUri());
        return ResourceDescriptor.builder()
                .uri(uri.toString())
                .digest(new Digest(subject.getDigest().getSha256()))
                .annotations(buildBundleSubjectAnnotations(subject.getAnnotations()))
                .build();
    }

    @NonNull
    private ResourceAnnotations buildBundleSubjectAnnotations(@NonNull BundleArtifactAnnotationV2Deprecated annotations) {
        return ResourceAnnotations.builder()
                .size(annotations.getSize())
                .packageType(annotations.getPackageType())
                .sourceRepoKey(annotations.getSourceRepositoryKey())
                .properties(toArtifactProperties(annotations.getProperties()))
                .build();
    }

    /**
     * A null properties list fails the Lombok null check with NullPointerException, which aborts
     * this bundle's migration.
     */
    @NonNull
    private List<BundleArtifactProperty> toArtifactProperties(@NonNull List<BundleItemProperty> itemProperties) {
        return itemProperties
                .stream()
                .map(this::buildArtifactProperty)
                .toList();
    }

    @NonNull
    private BundleArtifactProperty buildArtifactProperty(@NonNull BundleItemProperty bundleItemProperty) {
        return BundleArtifactProperty.builder()
                .values(bundleItemProperty.getValues())
                .key(bundleItemProperty.getKey())
                .build();
    }

    @NonNull
    private BundlePredicate buildBundlePredicate(@NonNull BundleEvcV2Deprecated bundleEvidenceV2) {
        // Timestamp and creator come from the V2 envelope's top level, while the service id is
        // read from its nested predicate.
        return BundlePredicate.builder()
                .timestamp(bundleEvidenceV2.getTimestamp())
                .createdBy(bundleEvidenceV2.getCreatedBy())
                .serviceId(bundleEvidenceV2.getPredicate().getServiceId())
                .build();
    }

    @NonNull
    private BundleEvcV2Deprecated readBundleEvidenceV2(@NonNull Envelope envelope) throws BundleException {
        // The envelope payload is base64 text; it is decoded to raw JSON bytes and parsed with
        // camelCase property names.
        byte[] rawPayload = DsseUtils.decodeBase64(envelope.getPayload());
        return BundleJsonUtils.readCamelCase(rawPayload, BundleEvcV2Deprecated.class);
    }
}
