/*
 * Converts one release bundle's V1 evidence envelope into the V2 evidence format, re-signs it,
 * stores it under a new file name and removes the old file. It then marks the bundle record as
 * schema V2. migrateBundleEvidence is the entry point: it finds the V1 file and runs the
 * conversion only when the migration service returns an envelope. The conversion decodes the
 * snake_case V1 payload, maps bundle-level fields into a V2 statement and each artifact into a
 * subject, then writes the result as camelCase JSON and signs those bytes.
 */
package com.jalrenor.bh.migration.migrator.evidence.v1;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.consumer.model.BundleItemProperty;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.BundleVersionContext;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.migration.BundleMigrationService;
import com.jalrenor.bh.migration.BundleMigrationUtils;
import com.jalrenor.bh.migration.migrator.evidence.model.BundleItemEvcDeprecated;
import com.jalrenor.bh.migration.migrator.evidence.v1.model.BundleEvcV1Deprecated;
import com.jalrenor.bh.migration.migrator.evidence.v2.model.BundleArtifactAnnotationV2Deprecated;
import com.jalrenor.bh.migration.migrator.evidence.v2.model.BundleArtifactDigestV2Deprecated;
import com.jalrenor.bh.migration.migrator.evidence.v2.model.BundleEvcV2Deprecated;
import com.jalrenor.bh.migration.migrator.evidence.v2.model.BundlePredicateV2Deprecated;
import com.jalrenor.bh.migration.migrator.evidence.v2.model.BundleSubjectV2Deprecated;
import com.jalrenor.bh.model.enums.schema.BundleSchema;
import com.jalrenor.bh.service.BundleEnvelopeService;
import com.jalrenor.bh.service.BundlePlatformService;
import com.jalrenor.bh.util.BundleJsonUtils;
import com.jalrenor.bh.util.BundlePathUtils;
import com.jalrenor.cs.model.CryptoKeyPairName;
import com.jalrenor.cs.service.CryptoDsseSignaturesService;

import java.util.List;
import java.util.StringJoiner;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.security.crypto.signing.dsse.model.Envelope;
import org.jfrog.security.crypto.signing.dsse.util.DsseUtils;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@RequiredArgsConstructor
public class BundleEvcV1SingleMigrationTx {
    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    private final CryptoDsseSignaturesService cryptoService;
    private final BundleMigrationService bundleMigrationService;

    private final BundlePlatformService bundlePlatformService;

    private final BundleEnvelopeService bundleEnvelopeService;

    /**
     * REQUIRES_NEW gives each call its own transaction, so a failure here rolls back only this
     * bundle's record update, not those of bundles migrated earlier.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void migrateBundleEvidence(@NonNull BundleRecord bundle) throws BundleException {
        // get a bundle context
        BundleVersionBaseContext ctx = BundleMigrationUtils.buildBundleVersionCtx(bundle);

        String repoPath = buildBundleEvidencePathV1(ctx);
        // An empty Optional means this bundle is skipped and its record keeps its current schema;
        // V2 is passed as the schema argument.
        bundleMigrationService.getOrSkipBundleEvidence(repoPath, bundle, BundleSchema.V2)
                .ifPresent(envelope -> migrateBundleEvidenceToV2(ctx, bundle, envelope));
    }

    private void migrateBundleEvidenceToV2(@NonNull BundleVersionBaseContext ctx, @NonNull BundleRecord bundle,
                                           @NonNull Envelope envelopeV1) {
        // convert the evidence to v2, re-sign it and store it
        BundleEvcV1Deprecated bundleEvidenceV1 = readBundleEvidenceV1(envelopeV1);
        BundleEvcV2Deprecated bundleEvidenceV2 = toBundleEvidenceV2(bundleEvidenceV1);
        // V1 is read in snake_case but V2 is written in camelCase, so the stored JSON field names
        // change along with the structure.
        byte[] rawPayload = BundleJsonUtils.writeBytesCamelCase(bundleEvidenceV2);
        // The key name is resolved from the old envelope together with the bundle name and
        // version, and the new signature is made with that key over the V2 bytes.
        CryptoKeyPairName signingKey = bundleMigrationService.getSigningKey(envelopeV1, ctx.getReleaseBundleName(), ctx.getReleaseBundleVersion());
        Envelope envelope = cryptoService.createSignature(signingKey.getName(), "https://jalrenor.com/evidence/v1", rawPayload);
        // The new envelope is stored before the old one is deleted, so a failure while signing or
        // storing leaves the V1 file in place. The schema update comes last, so the record is
        // marked V2 only after both file steps have returned.
        bundleEnvelopeService.storeEnvelope(buildBundleEvidencePath(ctx), envelope);
        // delete the old one
        bundleEnvelopeService.deleteEnvelope(buildBundleEvidencePathV1(ctx));
        // update the bundle record schema
        BundleMigrationUtils.updateBundleRecordSchema(bridgeToArtifactory.getJdbcHelper(), BundleSchema.V2, bundle.getBundleId());
    }

    @NonNull
    private String buildBundleEvidencePath(@NonNull BundleVersionContext ctx) {
        return new StringJoiner("/")
                .add(BundlePathUtils.buildBundleVersionPath(ctx))
                .add("release-bundle.json.evd")
                .toString();
    }

    /**
     * Uses the same directory as the V2 path but the V1 file name: for a version path P, this
     * gives P/release-bundle.evd while the V2 path gives P/release-bundle.json.evd. Lookup and
     * deletion both call this, so they address the same file.
     */
    @NonNull
    private String buildBundleEvidencePathV1(@NonNull BundleVersionContext ctx) {
        return new StringJoiner("/")
                .add(BundlePathUtils.buildBundleVersionPath(ctx))
                .add("release-bundle.evd")
                .toString();
    }

    /**
     * Subjects come from the V1 artifacts, and the predicate comes from the creator plus the
     * current service id. The timestamp is copied from the V1 creation time, and contexts start as
     * an empty list.
     */
    @NonNull
    private BundleEvcV2Deprecated toBundleEvidenceV2(@NonNull BundleEvcV1Deprecated bundleEvidenceV1) {
        return BundleEvcV2Deprecated.builder()
                .type("application/vnd.com.jfrog.evidence+json")
                .subject(buildBundleSubject(bundleEvidenceV1))
                .predicateType("https://jalrenor.com/release-bundle/v1")
                .predicate(buildBundlePredicate(bundleEvidenceV1))
                .timestamp(bundleEvidenceV1.getCreated())
                .contexts(List.of())
                .build();
    }

    @NonNull
    private List<BundleSubjectV2Deprecated> buildBundleSubject(@NonNull BundleEvcV1Deprecated bundleEvidenceV1) {
        // Builds one subject per V1 artifact, in the same order; a bundle with no artifacts yields
        // an empty, unmodifiable subject list.
        return bundleEvidenceV1.getArtifacts().stream()
                .map(this::buildBundleItemEvidence)
                .toList();
    }

    @NonNull
    private BundleSubjectV2Deprecated buildBundleItemEvidence(@NonNull BundleItemEvcDeprecated bundleItemEvidence) {
        // Properties pass through unchanged; the annotation builder's parameter is @NonNull, so an
        // item with no properties list makes Lombok throw a NullPointerException.
        List<BundleItemProperty> properties = bundleItemEvidence.getProperties();
        return BundleSubjectV2Deprecated.builder()
                .uri(bundleItemEvidence.getPath())
                .digest(BundleArtifactDigestV2Deprecated.builder()
                        .sha256(bundleItemEvidence.getChecksum())
                        .build())
                .annotations(buildBundleArtifactAnnotations(bundleItemEvidence, properties))
                .build();
    }

    @NonNull
    private BundleArtifactAnnotationV2Deprecated buildBundleArtifactAnnotations(@NonNull BundleItemEvcDeprecated bundleItemEvidence,
                                                                                @NonNull List<BundleItemProperty> properties) {
        return BundleArtifactAnnotationV2Deprecated.builder()
                .size(bundleItemEvidence.getSize())
                .packageType(bundleItemEvidence.getPackageType())
                .sourceRepositoryKey(bundleItemEvidence.getSourceRepositoryKey())
                .properties(properties)
                .build();
    }

    @NonNull
    private BundlePredicateV2Deprecated buildBundlePredicate(@NonNull BundleEvcV1Deprecated bundleEvidenceV1) {
        // serviceId comes from the running platform service, not from the V1 payload, so it names
        // the service doing the migration; createdBy is copied over.
        return BundlePredicateV2Deprecated.builder()
                .serviceId(bundlePlatformService.getServiceId())
                .createdBy(bundleEvidenceV1.getCreatedBy())
                .build();
    }

    @NonNull
    private static BundleEvcV1Deprecated readBundleEvidenceV1(@NonNull Envelope envelope) throws BundleException {
        // The envelope payload is base64-encoded, so it is decoded to raw JSON bytes before being
        // parsed with V1 snake_case naming.
        byte[] rawPayload = DsseUtils.decodeBase64(envelope.getPayload());
        return BundleJsonUtils.readSnakeCase(rawPayload, BundleEvcV1Deprecated.class);
    }
}
