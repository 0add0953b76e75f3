/*
 * Converts a V3 promotion manifest into a V4 in-toto statement and signs it again. migrate loads
 * the owning bundle record and builds a selector context from it and the promotion. It then looks
 * up the V3 envelope named after the selector in the bundle's extensions path. When an envelope
 * comes back, migratePromotionManifestToV4 decodes it and rebuilds the subjects without
 * release-bundle entries. It adds the bundle manifest as the single provenance entry and hands the
 * statement to the promotion manifest service for signing and storage. Finally it sets schema V4
 * and deletes the V3 envelope. The build helpers only map values and share no state.
 */
package com.jalrenor.bh.migration.migrator.m07;

import com.jalrenor.bh.context.BundleSelectorContext;
import com.jalrenor.bh.context.request.promotion.PromotionCreateContext;
import com.jalrenor.bh.migration.BundleMigrationService;
import com.jalrenor.bh.migration.BundleMigrationTx;
import com.jalrenor.bh.migration.BundleMigrationUtils;
import com.jalrenor.bh.migration.model.manifest.promotion.v3.BundlePromotionManifestAnnotationV3;
import com.jalrenor.bh.migration.model.manifest.promotion.v3.BundlePromotionManifestPredicateV3;
import com.jalrenor.bh.migration.model.manifest.promotion.v3.BundlePromotionManifestSubjectV3;
import com.jalrenor.bh.migration.model.manifest.promotion.v3.BundlePromotionManifestV3;
import com.jalrenor.bh.migration.model.record.PromotionRecordV1;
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
 * Lombok builds the constructor from the final fields in declaration order. This name list must
 * follow that same order so that by-name binding matches the right parameters.
 */
@RequiredArgsConstructor(onConstructor_ = {@ConstructorProperties({
        "migrationService",
        "manifestService",
        "envelopeService",
        "promotionManifestService"
})})
@Slf4j
public class BundlePromotionManifestV3MigrationTx implements BundleMigrationTx<PromotionRecordV1> {
    private final BundleMigrationService migrationService;
    private final BundleManifestService manifestService;
    private final BundleEnvelopeService envelopeService;
    private final BundlePromotionManifestService promotionManifestService;

    // Spring runs each call in a new transaction and suspends any caller's transaction, so one
    // promotion's record update commits or rolls back apart from the others.
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void migrate(@NonNull PromotionRecordV1 promotion) {
        // A promotion whose bundle record is missing is left untouched at schema V3, and it is
        // selected again on the next run.
        migrationService.getBundleRecordV1(promotion.getBundleId())
                .ifPresent(bundle -> {
                    BundleSelectorContext ctx = BundleMigrationUtils.buildPromotionManifestContext(bundle, promotion);
                    migrate(ctx, promotion);
                });
    }

    private void migrate(@NonNull BundleSelectorContext ctx, @NonNull PromotionRecordV1 promotion) {
        // For example, selector prod yields the file name prod.json.evd, which the utility
        // resolves under the bundle's extensions path.
        String manifestRepoPath = BundleMigrationUtils.buildBundleExtensionsRepoPath(ctx, getManifestNameNew(ctx));
        // The target schema V4 and the promotion id go along with the path. The same path is
        // passed on so that the V3 envelope can be deleted afterwards.
        migrationService.getOrSkipPromotionManifest(ctx, PromotionSchema.V4, manifestRepoPath, promotion.getPromotionId())
                .ifPresent(envelopeV3 -> migratePromotionManifestToV4(ctx, promotion, envelopeV3, manifestRepoPath));
    }

    private void migratePromotionManifestToV4(
            @NonNull BundleSelectorContext ctx,
            @NonNull PromotionRecordV1 promotion,
            @NonNull Envelope envelopeV3,
            @NonNull String manifestRepoPathV3
    ) {
        // The key is resolved from the context and the old envelope before any rewrite, and only
        // its name travels on in the create context.
        CryptoKeyPairName signingKey = migrationService.getSigningKey(ctx, envelopeV3);
        BundlePromotionManifestV3 manifestV3 = getPromotionManifestV3(envelopeV3);
        InTotoStatement<PromotionPredicate> manifestV4 = buildPromotionManifestV4(ctx, manifestV3);
        PromotionCreateContext promotionCreateContext = buildPromotionCreateContext(ctx, promotion, signingKey);
        // The promotion manifest service does the signing and chooses where the V4 manifest is
        // stored. This class never writes the new envelope itself.
        promotionManifestService.signAndStorePromotionManifest(promotionCreateContext, manifestV4);
        migrationService.updatePromotionRecordSchema(promotion.getPromotionId(), PromotionSchema.V4);
        // Deletion comes last. If signing, storing or the schema update throws, the V3 envelope
        // remains and the record stays at V3 for a later run.
        envelopeService.deleteEnvelope(manifestRepoPathV3);
    }

    @NonNull
    private InTotoStatement<PromotionPredicate> buildPromotionManifestV4(
            @NonNull BundleSelectorContext ctx,
            @NonNull BundlePromotionManifestV3 manifestV3
    ) {
        return InTotoStatement.<PromotionPredicate>builder()
                .type("https://in-toto.io/Statement/v1")
                .subjects(buildResourceDescriptors(manifestV3))
                .predicateType("https://jalrenor.com/evidence/promotion/v1")
                .predicate(buildPromotionPredicate(ctx, manifestV3))
                .build();
    }

    @NonNull
    private PromotionPredicate buildPromotionPredicate(
            @NonNull BundleSelectorContext ctx,
            @NonNull BundlePromotionManifestV3 manifestV3
    ) {
        BundlePromotionManifestPredicateV3 predicateV3 = manifestV3.getPredicate();
        // The timestamp comes from the top level of the V3 manifest, and the creator and service
        // id come from its predicate. Provenance always holds exactly one entry, which describes
        // the bundle manifest.
        return PromotionPredicate.builder()
                .timestamp(manifestV3.getTimestamp())
                .createdBy(predicateV3.getCreatedBy())
                .serviceId(predicateV3.getServiceId())
                .provenance(List.of(buildProvenanceResourceDescriptor(ctx)))
                .target(buildPromotionTarget(predicateV3))
                .build();
    }

    @NonNull
    private ResourceDescriptor buildProvenanceResourceDescriptor(@NonNull BundleSelectorContext ctx) {
        return ResourceDescriptor.builder()
                .uri(buildResourceDescriptorUri(ctx))
                .digest(new Digest(manifestService.getBundleManifestSha256(ctx)))
                .annotations(buildResourceAnnotations(ctx))
                .build();
    }

    @NonNull
    private String buildResourceDescriptorUri(@NonNull BundleSelectorContext ctx) {
        // Both the delimiter and the prefix are '/'. For example, repository rb-repo, name app and
        // version 1.2 give /rb-repo/app/1.2/release-bundle.json.evd.
        return new StringJoiner("/", "/", "")
                .add(ctx.getRepositoryKey())
                .add(ctx.getReleaseBundleName())
                .add(ctx.getReleaseBundleVersion())
                .add("release-bundle.json.evd")
                .toString();
    }

    @NonNull
    private ResourceAnnotations buildResourceAnnotations(@NonNull BundleSelectorContext ctx) {
        // Name and version identify the bundle. The package type is fixed to releasebundles, the
        // same value the subject filter drops.
        return ResourceAnnotations.builder()
                .name(ctx.getReleaseBundleName())
                .version(ctx.getReleaseBundleVersion())
                .packageType("releasebundles")
                .build();
    }

    @NonNull
    private PromotionTarget buildPromotionTarget(@NonNull BundlePromotionManifestPredicateV3 predicateV3) {
        // The environment and the included and excluded repository keys are copied unchanged from
        // the V3 predicate.
        return PromotionTarget.builder()
                .environment(predicateV3.getEnvironment())
                .includedRepositoryKeys(predicateV3.getIncludedRepositoryKeys())
                .excludedRepositoryKeys(predicateV3.getExcludedRepositoryKeys())
                .build();
    }

    @NonNull
    private List<ResourceDescriptor> buildResourceDescriptors(@NonNull BundlePromotionManifestV3 manifestV3) {
        // Subjects whose package type is releasebundles, in any letter case, are dropped because
        // the provenance entry covers the bundle. The remaining subjects keep their order.
        return manifestV3.getSubject().stream()
                .filter(this::isNotReleaseBundleSubject)
                .map(this::buildResourceDescriptor)
                .toList();
    }

    @NonNull
    private ResourceDescriptor buildResourceDescriptor(@NonNull BundlePromotionManifestSubjectV3 subjectV3) {
        return ResourceDescriptor.builder()
                .uri("/" + subjectV3.getUri())
                .digest(new Digest(subjectV3.getDigest().getSha256()))
                .annotations(buildResourceAnnotations(subjectV3.getAnnotations()))
                .build();
    }

    @NonNull
    private ResourceAnnotations buildResourceAnnotations(@NonNull BundlePromotionManifestAnnotationV3 annotationV3) {
        // Only the package type is kept from the V3 annotations.
        return ResourceAnnotations.builder()
                .packageType(annotationV3.getPackageType())
                .build();
    }

    @NonNull
    private PromotionCreateContext buildPromotionCreateContext(
            @NonNull BundleSelectorContext ctx,
            @NonNull PromotionRecordV1 promotion,
            @NonNull CryptoKeyPairName signingKey
    ) {
        return PromotionCreateContext.builder()
                .createdMillis(promotion.getCreatedAt())
                .signingKeyName(signingKey.getName())
                .releaseBundleVersion(ctx.getReleaseBundleVersion())
                .releaseBundleName(ctx.getReleaseBundleName())
                .repositoryKey(ctx.getRepositoryKey())
                .build();
    }

    @NonNull
    private BundlePromotionManifestV3 getPromotionManifestV3(@NonNull Envelope envelopeV3) {
        // The DSSE payload is base64, so it is decoded first and then read as camel-case JSON.
        byte[] rawPayload = DsseUtils.decodeBase64(envelopeV3.getPayload());
        return BundleJsonUtils.readCamelCase(rawPayload, BundlePromotionManifestV3.class);
    }

    private boolean isNotReleaseBundleSubject(@NonNull BundlePromotionManifestSubjectV3 subject) {
        // Calling equalsIgnoreCase on the constant tolerates a null package type. Such a subject
        // counts as not a release bundle and is kept.
        return !"releasebundles".equalsIgnoreCase(subject.getAnnotations().getPackageType());
    }

    @NonNull
    private String getManifestNameNew(@NonNull BundleSelectorContext ctx) {
        // The selector plus .json.evd names the V3 manifest. For example, selector prod gives
        // prod.json.evd.
        return ctx.getSelector() + ".json.evd";
    }
}
