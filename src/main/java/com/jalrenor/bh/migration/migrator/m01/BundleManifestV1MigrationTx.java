/*
 * Replaces a bundle's V1 manifest envelope with a newly signed V2 manifest, one bundle record per
 * call of migrate. migrate asks the migration service for the V1 envelope, and if none is returned
 * nothing changes. Otherwise the payload is base64-decoded and read as snake_case JSON, rebuilt as
 * a V2 manifest whose subjects mirror the V1 artifacts, written as camelCase JSON and signed with
 * the key the service picks. The V2 envelope is then stored, the V1 envelope deleted and the
 * record's schema set to V2, in that order.
 */
package com.jalrenor.bh.migration.migrator.m01;

import com.jalrenor.bh.acl.consumer.model.BundleItemProperty;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.migration.BundleMigrationService;
import com.jalrenor.bh.migration.BundleMigrationTx;
import com.jalrenor.bh.migration.BundleMigrationUtils;
import com.jalrenor.bh.migration.model.manifest.bundle.v1.BundleManifestItemV1;
import com.jalrenor.bh.migration.model.manifest.bundle.v1.BundleManifestV1;
import com.jalrenor.bh.migration.model.manifest.bundle.v2.BundleManifestPredicateV2;
import com.jalrenor.bh.migration.model.manifest.bundle.v2.BundleManifestSubjectAnnotationV2;
import com.jalrenor.bh.migration.model.manifest.bundle.v2.BundleManifestSubjectDigestV2;
import com.jalrenor.bh.migration.model.manifest.bundle.v2.BundleManifestSubjectV2;
import com.jalrenor.bh.migration.model.manifest.bundle.v2.BundleManifestV2;
import com.jalrenor.bh.migration.model.record.BundleRecordV1;
import com.jalrenor.bh.model.enums.schema.BundleSchema;
import com.jalrenor.bh.service.BundleEnvelopeService;
import com.jalrenor.bh.service.BundlePlatformService;
import com.jalrenor.bh.util.BundleJsonUtils;
import com.jalrenor.cs.service.CryptoDsseSignaturesService;

import java.util.List;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import lombok.val;

import org.jfrog.security.crypto.signing.dsse.model.Envelope;
import org.jfrog.security.crypto.signing.dsse.util.DsseUtils;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@RequiredArgsConstructor
public class BundleManifestV1MigrationTx implements BundleMigrationTx<BundleRecordV1> {

    private final CryptoDsseSignaturesService cryptoService;
    private final BundleMigrationService migrationService;
    private final BundlePlatformService platformService;
    private final BundleEnvelopeService envelopeService;

    /**
     * REQUIRES_NEW makes Spring, when called through its proxy, run each bundle in its own
     * transaction and suspend any caller transaction. Each bundle's database writes therefore
     * commit or roll back on their own.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void migrate(@NonNull BundleRecordV1 bundle) {
        val ctx = bundle.toBundleVersionContext();
        val manifestRepoPath = BundleMigrationUtils.buildBundleManifestPathV1(ctx);

        // The target schema V2 and the bundle id are passed along with the V1 path; an empty
        // Optional means this bundle is skipped.
        migrationService.getOrSkipBundleManifest(ctx, BundleSchema.V2, manifestRepoPath, bundle.getBundleId())
                .ifPresent(envelopeV1 -> migrateBundleManifestToV2(ctx, bundle, envelopeV1));
    }

    /**
     * The new envelope is stored before the old one is deleted, so a failure while storing leaves
     * the V1 manifest in place. The schema is set to V2 only after both steps, so the record never
     * claims V2 while only V1 exists.
     */
    private void migrateBundleManifestToV2(@NonNull BundleVersionBaseContext ctx, @NonNull BundleRecordV1 bundle, @NonNull Envelope envelopeV1) {
        val manifestV1 = parseBundleManifestV1(envelopeV1);
        val manifestV2 = buildBundleManifestV2(manifestV1);
        val rawPayload = BundleJsonUtils.writeBytesCamelCase(manifestV2);

        // The key is chosen from the context and the old envelope, and only its name is handed to
        // the crypto service.
        val signingKey = migrationService.getSigningKey(ctx, envelopeV1);
        val envelopeV2 = cryptoService.createSignature(signingKey.getName(), "https://jalrenor.com/evidence/v1", rawPayload);

        envelopeService.storeEnvelope(BundleMigrationUtils.buildBundleManifestPathV2(ctx), envelopeV2);
        envelopeService.deleteEnvelope(BundleMigrationUtils.buildBundleManifestPathV1(ctx));
        migrationService.updateBundleRecordSchema(bundle.getBundleId(), BundleSchema.V2);
    }

    @NonNull
    private BundleManifestV2 buildBundleManifestV2(@NonNull BundleManifestV1 manifestV1) {
        return BundleManifestV2.builder()
                .type("application/vnd.com.jfrog.evidence+json")
                .subject(buildBundleSubject(manifestV1))
                .predicateType("https://jalrenor.com/release-bundle/v1")
                .predicate(buildBundlePredicate(manifestV1))
                .timestamp(manifestV1.getCreated())
                .contexts(List.of())
                .build();
    }

    @NonNull
    private List<BundleManifestSubjectV2> buildBundleSubject(@NonNull BundleManifestV1 manifestV1) {
        return manifestV1.getArtifacts().stream().map(this::buildBundleItem).toList();
    }

    @NonNull
    private BundleManifestSubjectV2 buildBundleItem(@NonNull BundleManifestItemV1 bundleItem) {
        List<BundleItemProperty> properties = bundleItem.getProperties();

        return BundleManifestSubjectV2.builder()
                .uri(bundleItem.getPath())
                .digest(BundleManifestSubjectDigestV2.builder().sha256(bundleItem.getChecksum()).build())
                .annotations(buildBundleArtifactAnnotations(bundleItem, properties))
                .build();
    }

    @NonNull
    private BundleManifestSubjectAnnotationV2 buildBundleArtifactAnnotations(@NonNull BundleManifestItemV1 bundleItem, @NonNull List<BundleItemProperty> properties) {
        return BundleManifestSubjectAnnotationV2.builder()
                .size(bundleItem.getSize())
                .packageType(bundleItem.getPackageType())
                .sourceRepositoryKey(bundleItem.getSourceRepositoryKey())
                .properties(properties)
                .build();
    }

    @NonNull
    private BundleManifestPredicateV2 buildBundlePredicate(@NonNull BundleManifestV1 manifestV1) {
        return BundleManifestPredicateV2.builder()
                .serviceId(platformService.getServiceId())
                .createdBy(manifestV1.getCreatedBy())
                .build();
    }

    @NonNull
    private static BundleManifestV1 parseBundleManifestV1(@NonNull Envelope envelopeV1) {
        val rawPayload = DsseUtils.decodeBase64(envelopeV1.getPayload());
        return BundleJsonUtils.readSnakeCase(rawPayload, BundleManifestV1.class);
    }
}
