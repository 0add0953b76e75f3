/*
 * Rewrites one promotion's signed manifest envelope into the V3 format and re-signs it. The code
 * looks up the owning bundle, builds a selector context and picks the manifest file name from the
 * record's schema. It then fetches the existing envelope. A V1 payload is converted field by field
 * into a V3 manifest; any other payload is parsed directly as V3. The result is signed with the
 * key that signed the old envelope and stored under the ".json.evd" name. The record's schema is
 * then set to V3, and for V1 records the old ".evd" file is deleted.
 */
package com.jalrenor.bh.migration.migrator.m02;

import com.jalrenor.bh.context.BundleSelectorContext;
import com.jalrenor.bh.migration.BundleMigrationService;
import com.jalrenor.bh.migration.BundleMigrationTx;
import com.jalrenor.bh.migration.BundleMigrationUtils;
import com.jalrenor.bh.migration.model.manifest.BundleExtension;
import com.jalrenor.bh.migration.model.manifest.promotion.v1.BundlePromotionManifestItemV1;
import com.jalrenor.bh.migration.model.manifest.promotion.v1.BundlePromotionManifestV1;
import com.jalrenor.bh.migration.model.manifest.promotion.v3.BundlePromotionManifestAnnotationV3;
import com.jalrenor.bh.migration.model.manifest.promotion.v3.BundlePromotionManifestDigestV3;
import com.jalrenor.bh.migration.model.manifest.promotion.v3.BundlePromotionManifestPredicateV3;
import com.jalrenor.bh.migration.model.manifest.promotion.v3.BundlePromotionManifestSubjectV3;
import com.jalrenor.bh.migration.model.manifest.promotion.v3.BundlePromotionManifestV3;
import com.jalrenor.bh.migration.model.record.BundleRecordV1;
import com.jalrenor.bh.migration.model.record.PromotionRecordV1;
import com.jalrenor.bh.model.enums.schema.PromotionSchema;
import com.jalrenor.bh.service.BundleEnvelopeService;
import com.jalrenor.bh.service.BundlePlatformService;
import com.jalrenor.bh.service.manifest.BundleManifestService;
import com.jalrenor.bh.util.BundleJsonUtils;
import com.jalrenor.bh.util.BundlePathUtils;
import com.jalrenor.cs.model.CryptoKeyPairName;
import com.jalrenor.cs.service.CryptoDsseSignaturesService;

import java.beans.ConstructorProperties;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.security.crypto.signing.dsse.model.Envelope;
import org.jfrog.security.crypto.signing.dsse.util.DsseUtils;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * The property names let a framework match constructor arguments to these dependencies by name.
 */
@Slf4j
@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties({
        "cryptoService", "migrationService", "platformService", "manifestService", "envelopeService"}))
public class BundlePromotionManifestV1MigrationTx implements BundleMigrationTx<PromotionRecordV1> {
    private final CryptoDsseSignaturesService cryptoService;
    private final BundleMigrationService migrationService;
    private final BundlePlatformService platformService;
    private final BundleManifestService manifestService;
    private final BundleEnvelopeService envelopeService;

    // REQUIRES_NEW starts a separate transaction for each promotion when called through a Spring
    // proxy, so a failure rolls back only that promotion's work. If no bundle record exists, the
    // method returns without writing anything.
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void migrate(@NonNull PromotionRecordV1 promotion) {
        Optional<BundleRecordV1> bundleRecord = migrationService.getBundleRecordV1(promotion.getBundleId());
        bundleRecord.ifPresent(bundle -> migrate(BundleMigrationUtils.buildPromotionManifestContext(bundle, promotion), promotion));
    }

    private void migrate(@NonNull BundleSelectorContext ctx, @NonNull PromotionRecordV1 promotion) {
        String manifestName = getPromotionManifestName(ctx, promotion);
        String manifestRepoPath = BundleMigrationUtils.buildBundleExtensionsRepoPath(ctx, manifestName);
        // Given the current name and the target schema V3, the service returns an empty result
        // when the manifest should be skipped; that ends this promotion's migration with no
        // writes.
        Optional<Envelope> envelopeV1 = migrationService.getOrSkipPromotionManifest(
                ctx, PromotionSchema.V3, manifestRepoPath, promotion.getPromotionId());
        envelopeV1.ifPresent(envelope -> migratePromotionManifestToV3(ctx, promotion, envelope));
    }

    private void migratePromotionManifestToV3(@NonNull BundleSelectorContext ctx, @NonNull PromotionRecordV1 promotion, @NonNull Envelope envelopeV1) {
        // Get the signing key used for creating the V1 envelope.
        CryptoKeyPairName signingKey = migrationService.getSigningKey(ctx, envelopeV1);

        // Build v3 promotion manifest.
        BundlePromotionManifestV3 manifestV3 = buildPromotionManifestV3(ctx, promotion, envelopeV1);

        // Sign and wrap the v3 manifest contents with a signed envelope.
        byte[] rawPayload = BundleJsonUtils.writeBytesCamelCase(manifestV3);
        // The same key name that signed the old envelope signs the new one, and the payload is
        // declared as in-toto JSON.
        Envelope envelopeV3 = cryptoService.createSignature(signingKey.getName(), "application/vnd.in-toto+json", rawPayload);

        // Store signed promotion manifest envelope v3.
        String manifestRepoPathV3 = BundleMigrationUtils.buildBundleExtensionsRepoPath(ctx, getManifestNameNew(ctx));
        // For a V2 record this path is the same one the envelope was read from, so the store
        // replaces it in place.
        envelopeService.storeEnvelope(manifestRepoPathV3, envelopeV3);

        // Update the promotion record.
        migrationService.updatePromotionRecordSchema(promotion.getPromotionId(), PromotionSchema.V3);

        // Deletion is limited to V1 because only V1 used the separate ".evd" name. For V2 the old
        // and new paths are the same, and deleting would remove the envelope just stored.
        if (promotion.getSchema() == PromotionSchema.V1) {
            // Delete the V1 manifest.
            String manifestRepoPathV1 = BundleMigrationUtils.buildBundleExtensionsRepoPath(ctx, getManifestNameOld(ctx));
            envelopeService.deleteEnvelope(manifestRepoPathV1);
        }
    }

    @NonNull
    private BundlePromotionManifestV3 buildPromotionManifestV3(@NonNull BundleSelectorContext ctx, @NonNull PromotionRecordV1 promotion, @NonNull Envelope envelopeV1) {
        // The envelope payload is base64; decoding it yields the JSON extension wrapper that holds
        // the manifest.
        byte[] rawPayload = DsseUtils.decodeBase64(envelopeV1.getPayload());
        // V1 payloads use snake_case and the V1 model, so they need conversion. On the other
        // branch the wrapper's payload is read as camelCase straight into the V3 model and reused
        // unchanged.
        if (promotion.getSchema() == PromotionSchema.V1) {
            BundleExtension extension = BundleJsonUtils.readSnakeCase(rawPayload, BundleExtension.class);
            BundlePromotionManifestV1 manifestV1 = BundleJsonUtils.convertSnakeCase(extension.getPayload(), BundlePromotionManifestV1.class);
            return buildBundlePromotionManifestV3(ctx, manifestV1);
        } else {
            BundleExtension extension = BundleJsonUtils.readCamelCase(rawPayload, BundleExtension.class);
            return BundleJsonUtils.convertCamelCase(extension.getPayload(), BundlePromotionManifestV3.class);
        }
    }

    @NonNull
    private BundlePromotionManifestV3 buildBundlePromotionManifestV3(
            @NonNull BundleSelectorContext ctx, @NonNull BundlePromotionManifestV1 manifestV1
    ) {
        // A LinkedHashSet keeps the artifact order and drops subjects that compare equal. The
        // bundle's own manifest subject is appended after all artifact subjects.
        Set<BundlePromotionManifestSubjectV3> subjects = buildBundlePromotionSubjects(manifestV1);
        // Add the bundle manifest as external artifact in the subjects list.
        subjects.add(buildBundleManifestSubjectV2(ctx));

        // The V3 timestamp keeps the V1 manifest's creation time rather than the migration time,
        // and no contexts are carried over.
        return BundlePromotionManifestV3.builder()
                .subject(subjects)
                .type("application/vnd.com.jfrog.evidence+json")
                .predicateType("https://jalrenor.com/promotion/v1")
                .predicate(buildBundlePromotionPredicate(manifestV1))
                .timestamp(manifestV1.getCreated())
                .contexts(List.of())
                .build();
    }

    @NonNull
    private BundlePromotionManifestPredicateV3 buildBundlePromotionPredicate(@NonNull BundlePromotionManifestV1 manifestV1) {
        // The service ID comes from the running platform, not from the V1 manifest; the other
        // predicate fields are copied from V1.
        return BundlePromotionManifestPredicateV3.builder()
                .environment(manifestV1.getEnvironment())
                .serviceId(platformService.getServiceId())
                .createdBy(manifestV1.getCreatedBy())
                .includedRepositoryKeys(manifestV1.getIncludedRepositoryKeys())
                .excludedRepositoryKeys(manifestV1.getExcludedRepositoryKeys())
                .build();
    }

    @NonNull
    private Set<BundlePromotionManifestSubjectV3> buildBundlePromotionSubjects(@NonNull BundlePromotionManifestV1 promotionManifestV1) {
        // Each V1 artifact becomes exactly one subject, in stream order.
        return promotionManifestV1.getArtifacts().stream()
                .map(this::buildPromotionManifestSubjectV2)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @NonNull
    private BundlePromotionManifestSubjectV3 buildPromotionManifestSubjectV2(@NonNull BundlePromotionManifestItemV1 item) {
        // The V1 checksum is placed in the sha256 digest field, the package type becomes the
        // annotation, and the artifact path becomes the URI.
        return BundlePromotionManifestSubjectV3.builder()
                .annotations(buildPromotionManifestAnnotationV2(item.getPackageType()))
                .digest(buildPromotionManifestDigestV2(item.getChecksum()))
                .uri(item.getPath())
                .build();
    }

    @NonNull
    private BundlePromotionManifestAnnotationV3 buildPromotionManifestAnnotationV2(@NonNull String packageType) {
        return BundlePromotionManifestAnnotationV3.builder()
                .packageType(packageType)
                .build();
    }

    @NonNull
    private BundlePromotionManifestDigestV3 buildPromotionManifestDigestV2(@NonNull String sha256) {
        return BundlePromotionManifestDigestV3.builder()
                .sha256(sha256)
                .build();
    }

    @NonNull
    private BundlePromotionManifestSubjectV3 buildBundleManifestSubjectV2(@NonNull BundleSelectorContext ctx) {
        // This subject points at the bundle version itself. Its digest is the current bundle
        // manifest's SHA-256, and its package type is the fixed value "releasebundles".
        return BundlePromotionManifestSubjectV3.builder()
                .uri(BundlePathUtils.buildBundleVersionPathFromBundleName(ctx))
                .digest(buildPromotionManifestDigestV2(manifestService.getBundleManifestSha256(ctx)))
                .annotations(buildPromotionManifestAnnotationV2("releasebundles"))
                .build();
    }

    @NonNull
    private String getPromotionManifestName(@NonNull BundleSelectorContext ctx, @NonNull PromotionRecordV1 promotion) {
        // With selector "s", a V1 record reads "s.evd" and any other schema reads "s.json.evd".
        return promotion.getSchema() == PromotionSchema.V1 ? getManifestNameOld(ctx) : getManifestNameNew(ctx);
    }

    @NonNull
    private String getManifestNameOld(@NonNull BundleSelectorContext ctx) {
        return ctx.getSelector() + ".evd";
    }

    @NonNull
    private String getManifestNameNew(@NonNull BundleSelectorContext ctx) {
        return ctx.getSelector() + ".json.evd";
    }
}
