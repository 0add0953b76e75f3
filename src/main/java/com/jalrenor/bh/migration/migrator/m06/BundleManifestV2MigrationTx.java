/*
 * Rewrites a V2 bundle manifest as an in-toto V1 statement and signs it again. migrate works out
 * the bundle context and the V2 manifest path. Only when the migration service yields the stored
 * envelope does migrateBundleManifestToV3 run. It decodes the payload, maps the subjects and
 * predicate through the build helpers, and signs the camel-case JSON with a key chosen from the
 * old envelope. It then overwrites the envelope at the same path and records the new key name and
 * schema V3. The helpers are pure mappings that share no state.
 */
package com.jalrenor.bh.migration.migrator.m06;

import com.jalrenor.bh.acl.consumer.model.BundleItemProperty;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.migration.BundleMigrationService;
import com.jalrenor.bh.migration.BundleMigrationTx;
import com.jalrenor.bh.migration.BundleMigrationUtils;
import com.jalrenor.bh.migration.model.manifest.bundle.v2.BundleManifestSubjectAnnotationV2;
import com.jalrenor.bh.migration.model.manifest.bundle.v2.BundleManifestSubjectV2;
import com.jalrenor.bh.migration.model.manifest.bundle.v2.BundleManifestV2;
import com.jalrenor.bh.migration.model.record.BundleRecordV1;
import com.jalrenor.bh.model.bundle.BundleArtifactProperty;
import com.jalrenor.bh.model.enums.schema.BundleSchema;
import com.jalrenor.bh.model.manifest.model.InTotoStatement;
import com.jalrenor.bh.model.manifest.model.predicate.BundlePredicate;
import com.jalrenor.bh.model.manifest.model.resource.Digest;
import com.jalrenor.bh.model.manifest.model.resource.ResourceAnnotations;
import com.jalrenor.bh.model.manifest.model.resource.ResourceDescriptor;
import com.jalrenor.bh.service.BundleEnvelopeService;
import com.jalrenor.bh.util.BundleJsonUtils;
import com.jalrenor.bh.util.BundleSignatureUtils;
import com.jalrenor.cs.model.CryptoKeyPairName;
import com.jalrenor.cs.service.CryptoDsseSignaturesService;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.StringJoiner;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.security.crypto.signing.dsse.model.Envelope;
import org.jfrog.security.crypto.signing.dsse.util.DsseUtils;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lombok builds the constructor from the final fields in declaration order. These names must list
 * the fields in that same order so that by-name binding matches the right parameters.
 */
@RequiredArgsConstructor(onConstructor_ = {@ConstructorProperties({"cryptoService", "migrationService", "envelopeService"})})
@Slf4j
public class BundleManifestV2MigrationTx implements BundleMigrationTx<BundleRecordV1> {
    private final CryptoDsseSignaturesService cryptoService;
    private final BundleMigrationService migrationService;
    private final BundleEnvelopeService envelopeService;

    // Spring runs each call in a new transaction and suspends any caller's transaction, so one
    // bundle's record updates commit or roll back apart from other bundles.
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void migrate(@NonNull BundleRecordV1 bundle) {
        BundleVersionBaseContext ctx = bundle.toBundleVersionContext();
        String manifestRepoPath = BundleMigrationUtils.buildBundleManifestPathV2(ctx);
        // The target schema V3 and the bundle id go along with the path. An empty result means no
        // manifest is rewritten and the record keeps its schema.
        migrationService.getOrSkipBundleManifest(ctx, BundleSchema.V3, manifestRepoPath, bundle.getBundleId())
                .ifPresent(envelopeV2 -> migrateBundleManifestToV3(ctx, bundle, envelopeV2));
    }

    private void migrateBundleManifestToV3(
            @NonNull BundleVersionBaseContext ctx,
            @NonNull BundleRecordV1 bundle,
            @NonNull Envelope envelopeV2
    ) {
        // The old envelope's payload is the only input to the statement builders, so it is decoded
        // before anything is built.
        BundleManifestV2 bundleManifestV2 = readBundleManifestV2(envelopeV2);
        var bundleManifestV3 = buildBundleManifestV3(bundleManifestV2);
        byte[] rawPayload = BundleJsonUtils.writeBytesCamelCase(bundleManifestV3);
        // The key is resolved from the context and the old envelope by the migration service, and
        // only its name is passed on to signing.
        CryptoKeyPairName signingKey = migrationService.getSigningKey(ctx, envelopeV2);
        // The payload type marks the envelope as in-toto JSON, and the bytes signed are exactly
        // the camel-case serialization built above.
        Envelope envelope = cryptoService.createSignature(signingKey.getName(), "application/vnd.in-toto+json", rawPayload);
        // Overwrite the old bundle manifest signature with new one
        envelopeService.storeEnvelope(BundleMigrationUtils.buildBundleManifestPathV2(ctx), envelope);
        // The key name is read back from the new envelope, so the record matches the signature
        // that was actually written.
        migrationService.updateBundleSigningKey(bundle.getBundleId(), BundleSignatureUtils.getSigningKeyName(envelope));
        // V3 is set last, after the store. If any earlier step throws, the record stays at V2 and
        // is selected again on the next run.
        migrationService.updateBundleRecordSchema(bundle.getBundleId(), BundleSchema.V3);
    }

    @NonNull
    private InTotoStatement<BundlePredicate> buildBundleManifestV3(@NonNull BundleManifestV2 manifestV2) {
        return InTotoStatement.<BundlePredicate>builder()
                .type("https://in-toto.io/Statement/v1")
                .subjects(buildBundleSubjects(manifestV2))
                .predicateType("https://jalrenor.com/evidence/release-bundle/v1")
                .predicate(buildBundlePredicate(manifestV2))
                .build();
    }

    @NonNull
    private List<ResourceDescriptor> buildBundleSubjects(@NonNull BundleManifestV2 manifestV2) {
        // Subjects map one to one and keep their source order. An empty V2 subject list gives an
        // empty list.
        return manifestV2.getSubject().stream()
                .map(this::buildResourceDescriptor)
                .toList();
    }

    @NonNull
    private ResourceDescriptor buildResourceDescriptor(@NonNull BundleManifestSubjectV2 subject) {
        // The package type is read once and used both in the URI and in the annotations.
        String packageType = subject.getAnnotations().getPackageType();
        return ResourceDescriptor.builder()
                .uri(buildBundleSubjectUri(packageType, subject))
                .digest(new Digest(subject.getDigest().getSha256()))
                .annotations(buildResourceAnnotations(subject.getAnnotations()))
                .build();
    }

    @NonNull
    private String buildBundleSubjectUri(@NonNull String packageType, @NonNull BundleManifestSubjectV2 subject) {
        // The parts are joined with '/' and no leading slash. For example, type npm and uri
        // lib/a.tgz give artifacts/npm/lib/a.tgz.
        return new StringJoiner("/")
                .add("artifacts")
                .add(packageType)
                .add(subject.getUri())
                .toString();
    }

    @NonNull
    private ResourceAnnotations buildResourceAnnotations(@NonNull BundleManifestSubjectAnnotationV2 annotations) {
        // Size, package type, source repository key and properties are copied. No name or version
        // is set for artifact subjects.
        return ResourceAnnotations.builder()
                .size(annotations.getSize())
                .packageType(annotations.getPackageType())
                .sourceRepoKey(annotations.getSourceRepositoryKey())
                .properties(mapArtifactProperties(annotations.getProperties()))
                .build();
    }

    @NonNull
    private List<BundleArtifactProperty> mapArtifactProperties(@NonNull List<BundleItemProperty> itemProperties) {
        return itemProperties.stream()
                .map(this::buildArtifactProperty)
                .toList();
    }

    @NonNull
    private BundleArtifactProperty buildArtifactProperty(@NonNull BundleItemProperty bundleItemProperty) {
        // Each item property is converted by the shared factory on the artifact property type.
        return BundleArtifactProperty.fromItemProperty(bundleItemProperty);
    }

    @NonNull
    private BundlePredicate buildBundlePredicate(@NonNull BundleManifestV2 manifest) {
        // The timestamp and creator come from the top level of the V2 manifest, while the service
        // id comes from its predicate.
        return BundlePredicate.builder()
                .timestamp(manifest.getTimestamp())
                .createdBy(manifest.getCreatedBy())
                .serviceId(manifest.getPredicate().getServiceId())
                .build();
    }

    @NonNull
    private BundleManifestV2 readBundleManifestV2(@NonNull Envelope envelopeV2) {
        // The DSSE payload is base64, so it is decoded first and then read as camel-case JSON, the
        // same casing used to write the V3 statement.
        byte[] rawPayload = DsseUtils.decodeBase64(envelopeV2.getPayload());
        return BundleJsonUtils.readCamelCase(rawPayload, BundleManifestV2.class);
    }
}
