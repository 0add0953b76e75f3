/*
 * Migrates one stored promotion to the V3 schema by rewriting its signed extension, in a
 * transaction of its own (REQUIRES_NEW suspends any caller transaction). The extension path comes
 * from the record's schema, and the DSSE envelope is read from that path. The signing key is
 * resolved from the envelope, and a V2 promotion descriptor is then built from the payload. For V1
 * records the snake-case V1 payload is converted into subjects and a predicate, while for any
 * other schema the camel-case V2 payload is re-read as it is. A V1 extension is deleted first,
 * then the new signed extension is created, and the record's schema is set to V3 last.
 */
package com.jalrenor.bh.migration.migrator.descriptor;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.BundleExtensionContext;
import com.jalrenor.bh.context.request.extension.BundleExtensionCreateContext;
import com.jalrenor.bh.dao.record.PromotionRecord;
import com.jalrenor.bh.model.enums.schema.PromotionSchema;
import com.jalrenor.bh.model.extension.BundleExtension;
import com.jalrenor.bh.model.promotion.TargetItemDescriptor;
import com.jalrenor.bh.model.promotion.v1.BundlePromotionDescriptorV1;
import com.jalrenor.bh.model.promotion.v2.BundlePromotionArtifactAnnotation;
import com.jalrenor.bh.model.promotion.v2.BundlePromotionArtifactDigest;
import com.jalrenor.bh.model.promotion.v2.BundlePromotionDescriptorV2;
import com.jalrenor.bh.model.promotion.v2.BundlePromotionPredicate;
import com.jalrenor.bh.model.promotion.v2.BundlePromotionSubject;
import com.jalrenor.bh.service.BundleDeletionService;
import com.jalrenor.bh.service.BundleDescriptorService;
import com.jalrenor.bh.service.BundleExtensionService;
import com.jalrenor.bh.service.BundlePlatformService;
import com.jalrenor.bh.service.BundleSignatureService;
import com.jalrenor.bh.service.dao.BundlePromotionRecordService;
import com.jalrenor.bh.util.BundleJsonUtils;
import com.jalrenor.bh.util.BundlePathUtils;
import com.jalrenor.cs.model.CryptoKeyPairName;
import com.jalrenor.cs.service.CryptoKeysService;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.jfrog.security.crypto.signing.dsse.model.Envelope;
import org.jfrog.security.crypto.signing.dsse.util.DsseUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * getSigningKey, used during migration, is inherited from BundleDescriptorMigrationBase, which is
 * given the crypto keys service through the super call.
 */
public class BundlePromotionDescriptorSingleMigrationTx extends BundleDescriptorMigrationBase {
    private final BundlePromotionRecordService bundlePromotionRecordService;
    private final BundlePlatformService bundlePlatformService;
    private final BundleSignatureService bundleSignatureService;
    private final BundleDescriptorService bundleDescriptorService;
    private final BundleExtensionService bundleExtensionService;
    private final BundleDeletionService bundleDeletionService;

    @Autowired
    public BundlePromotionDescriptorSingleMigrationTx(
        @NonNull CryptoKeysService cryptoKeysService,
        @NonNull BundlePromotionRecordService bundlePromotionRecordService,
        @NonNull BundlePlatformService bundlePlatformService,
        @NonNull BundleSignatureService bundleSignatureService,
        @NonNull BundleDescriptorService bundleDescriptorService,
        @NonNull BundleExtensionService bundleExtensionService,
        @NonNull BundleDeletionService bundleDeletionService
    ) {
        super(cryptoKeysService);
        this.bundlePromotionRecordService = bundlePromotionRecordService;
        this.bundleDescriptorService = bundleDescriptorService;
        this.bundlePlatformService = bundlePlatformService;
        this.bundleSignatureService = bundleSignatureService;
        this.bundleExtensionService = bundleExtensionService;
        this.bundleDeletionService = bundleDeletionService;
    }

    /**
     * Migrate promotion extension. Each descriptor migration is separate transaction.
     *
     * @param promotion   - promotion record: details about bn version and promotion info
     * @param ctxExt      - extension context: collection of details from promotion path
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void migratePromotionDescriptor(@NonNull PromotionRecord promotion, @NonNull BundleExtensionContext ctxExt)
        throws BundleException {
        // build promotion path
        String repoPath = (promotion.getSchema() == PromotionSchema.V1) ?
            BundlePathUtils.buildBundleExtensionPathSchemaV1(ctxExt) :  BundlePathUtils.buildBundleExtensionPath(ctxExt);
        // read promotion dsse
        Envelope envelope = bundleSignatureService.readSignature(repoPath);
        // get promotion signing key
        CryptoKeyPairName signingKey = getSigningKey(envelope, ctxExt.getReleaseBundleName(), ctxExt.getReleaseBundleVersion());
        // build create extension context to recreate new extension (to v3)
        BundleExtensionCreateContext ctx = buildBundleExtensionCreateContext(ctxExt, signingKey);
        // build new descriptor v2
        BundlePromotionDescriptorV2 desc = buildBundlePromotionDescriptorV2(promotion, ctxExt, envelope);
        // delete old promotion extension - not required for v2 -> v3 migration
        if (promotion.getSchema() == PromotionSchema.V1) {
            // Deletion comes before createExtensionWithSignature, so a V1 extension is removed
            // before its replacement is written. Because updatePromotionSchema runs after both
            // steps, any exception thrown earlier leaves the stored schema value unchanged.
            bundleDeletionService.deleteExtension(ctx);
        }
        // create new extension for the promotion
        bundleExtensionService.createExtensionWithSignature(ctx, desc, true);
        // update db - promotion descriptor schema migrated to V3
        bundlePromotionRecordService.updatePromotionSchema(promotion.getPromotionId(), PromotionSchema.V3);
    }

    /**
     * Decodes the envelope payload once, then picks the reader by schema. V1 payloads are
     * snake-case extensions whose inner payload is a V1 descriptor, which is then mapped to V2.
     * Every other schema is read as a camel-case extension whose payload already is a V2
     * descriptor.
     */
    @NonNull
    private BundlePromotionDescriptorV2 buildBundlePromotionDescriptorV2(
        @NonNull PromotionRecord promotion,
        @NonNull BundleExtensionContext ctxExt,
        @NonNull Envelope envelope
    ) {
        // in v1 and v2, the payload is encoded as Base64
        byte[] rawPayload = DsseUtils.decodeBase64(envelope.getPayload());
        if (promotion.getSchema() == PromotionSchema.V1) {
            // v1 -> v2

            // read the bundle extension
            BundleExtension extension = BundleJsonUtils.readSnakeCase(rawPayload, BundleExtension.class);
            // json.payload
            BundlePromotionDescriptorV1 desc = BundleJsonUtils.convertSnakeCase(extension.getPayload(), BundlePromotionDescriptorV1.class);
            // descriptor v2
            return buildPromotionDescriptorV2(desc, ctxExt);
        }

        // v2 -> v3

        BundleExtension extension = BundleJsonUtils.readCamelCase(rawPayload, BundleExtension.class);
        // Returned as read, so a V2 record keeps its descriptor content. Only the extension it is
        // stored in and the schema value change.
        return BundleJsonUtils.convertCamelCase(extension.getPayload(), BundlePromotionDescriptorV2.class);
    }

    /**
     * The new extension keeps the source extension, repository key, bundle name and version. Its
     * signing key name is the one resolved from the old envelope.
     */
    @NonNull
    private BundleExtensionCreateContext buildBundleExtensionCreateContext(
        @NonNull BundleExtensionContext ctxExt, @NonNull CryptoKeyPairName signingKey
    ) {
        return BundleExtensionCreateContext.builder()
            .extension(ctxExt.getExtension())
            .signingKeyName(signingKey.getName())

            // original bundle
            .releaseBundleVersion(ctxExt.getReleaseBundleVersion())
            .releaseBundleName(ctxExt.getReleaseBundleName())
            .repositoryKey(ctxExt.getRepositoryKey())
            .build();
    }

    /**
     * Maps a V1 descriptor to V2 using a fixed media type and a fixed predicate type. The subjects
     * are the artifacts plus the bundle itself, the timestamp is the V1 created value, and the
     * contexts list is empty.
     */
    @NonNull
    private BundlePromotionDescriptorV2 buildPromotionDescriptorV2(
        @NonNull BundlePromotionDescriptorV1 descV1, @NonNull BundleExtensionContext ctxExt
    ) {
        return BundlePromotionDescriptorV2.builder()
            .type("application" + "/vnd." + "com." + "jfrog.evidence+json")

            // subjects
            .subject(buildBundlePromotionSubjects(descV1, ctxExt))

            // predicate
            .predicateType("https://jalrenor.com/promotion/v1")
            .predicate(buildBundlePromotionPredicate(descV1))

            .timestamp(descV1.getCreated())
            .contexts(List.of())
            .build();
    }

    /**
     * Environment, creator and the included and excluded repository keys are copied from V1. The
     * service id, however, is read from the platform service at migration time, not from the old
     * descriptor.
     */
    @NonNull
    private BundlePromotionPredicate buildBundlePromotionPredicate(@NonNull BundlePromotionDescriptorV1 descV1) {
        return BundlePromotionPredicate.builder()
            .environment(descV1.getEnvironment())
            .serviceId(bundlePlatformService.getServiceId())
            .createdBy(descV1.getCreatedBy())
            .includedRepositoryKeys(descV1.getIncludedRepositoryKeys())
            .excludedRepositoryKeys(descV1.getExcludedRepositoryKeys())
            .build();
    }

    /**
     * A LinkedHashSet keeps the artifacts in V1 order, and the bundle subject is appended after
     * them. For example, artifacts [a, b] yield subjects a, b, bundle.
     */
    @NonNull
    private Set<BundlePromotionSubject> buildBundlePromotionSubjects(
        @NonNull BundlePromotionDescriptorV1 descV1, @NonNull BundleExtensionContext ctxExt
    ) {
        // artifacts (preserve orders)
        Set<BundlePromotionSubject> subjects = descV1.getArtifacts().stream()
            .map(this::bundlePromotionSubject)
            .collect(Collectors.toCollection(LinkedHashSet::new));
        // add release bundle subject
        addReleaseBundleSubject(subjects, ctxExt);
        // return
        return subjects;
    }

    /**
     * Maps one artifact: its path becomes the subject uri, its checksum the sha256 digest, and its
     * package type the annotation.
     */
    @NonNull
    private BundlePromotionSubject bundlePromotionSubject(@NonNull TargetItemDescriptor artifact) {
        return BundlePromotionSubject.builder()
            .uri(artifact.getPath())
            .digest(BundlePromotionArtifactDigest.builder()
                .sha256(artifact.getChecksum()).build())
            .annotations(BundlePromotionArtifactAnnotation.builder()
                .packageType(artifact.getPackageType()).build())
            .build();
    }

    /**
     * Adds a subject describing the release bundle itself, built from the bundle version path and
     * the descriptor checksum from the descriptor service. Its package type is fixed to
     * "releaseBundles". This mutates the caller's set.
     */
    private void addReleaseBundleSubject(
        @NonNull Set<BundlePromotionSubject> subjects, @NonNull BundleExtensionContext ctxExt
    ) {
        BundlePromotionSubject subject = BundlePromotionSubject.builder()
            .uri(BundlePathUtils.buildBundleVersionPathFromBundleName(ctxExt))
            .digest(BundlePromotionArtifactDigest.builder()
                .sha256(bundleDescriptorService.getBundleDescriptorChecksum(ctxExt)).build())
            .annotations(BundlePromotionArtifactAnnotation.builder()
                .packageType("releaseBundles").build())
        .build();
        // On a LinkedHashSet the add appends at the end, which places the bundle subject after all
        // artifacts.
        subjects.add(subject);
    }

}
