/*
 * Migrates one release bundle promotion's evidence to the V3 promotion schema, each call in its
 * own transaction. The stored evidence file name is chosen from the record's schema, and the
 * envelope is loaded through the migration service; an empty result means nothing is done. The
 * payload is rebuilt into the V2 evidence shape: V1 snake-case payloads are converted field by
 * field, and any other schema is read as an existing camel-case V2 payload. The result is
 * re-signed with the key found for the old envelope and stored under the ".json.evd" name, and
 * then the record is marked V3.
 */
package com.jalrenor.bh.migration.migrator.evidence.v1;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.BundleEvidenceContext;
import com.jalrenor.bh.dao.record.PromotionRecord;
import com.jalrenor.bh.migration.BundleMigrationService;
import com.jalrenor.bh.migration.migrator.evidence.model.BundleExtensionDeprecated;
import com.jalrenor.bh.migration.migrator.evidence.model.TargetItemEvcDeprecated;
import com.jalrenor.bh.migration.migrator.evidence.v1.model.BundlePromotionEvcV1Deprecated;
import com.jalrenor.bh.migration.migrator.evidence.v2.model.BundlePromotionArtifactAnnotationV2Deprecated;
import com.jalrenor.bh.migration.migrator.evidence.v2.model.BundlePromotionArtifactDigestV2Deprecated;
import com.jalrenor.bh.migration.migrator.evidence.v2.model.BundlePromotionEvcV2Deprecated;
import com.jalrenor.bh.migration.migrator.evidence.v2.model.BundlePromotionPredicateV2Deprecated;
import com.jalrenor.bh.migration.migrator.evidence.v2.model.BundlePromotionSubjectV2Deprecated;
import com.jalrenor.bh.model.enums.schema.PromotionSchema;
import com.jalrenor.bh.service.BundleEnvelopeService;
import com.jalrenor.bh.service.BundlePlatformService;
import com.jalrenor.bh.service.manifest.BundleManifestService;
import com.jalrenor.cs.service.CryptoDsseSignaturesService;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.security.crypto.signing.dsse.model.Envelope;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import static com.jalrenor.bh.migration.BundleMigrationUtils.updatePromotionRecordSchema;
import static com.jalrenor.bh.model.enums.schema.PromotionSchema.V1;
import static com.jalrenor.bh.model.enums.schema.PromotionSchema.V3;
import static com.jalrenor.bh.util.BundleJsonUtils.convertCamelCase;
import static com.jalrenor.bh.util.BundleJsonUtils.convertSnakeCase;
import static com.jalrenor.bh.util.BundleJsonUtils.readCamelCase;
import static com.jalrenor.bh.util.BundleJsonUtils.readSnakeCase;
import static com.jalrenor.bh.util.BundleJsonUtils.writeBytesCamelCase;
import static com.jalrenor.bh.util.BundlePathUtils.buildBundleVersionPath;
import static com.jalrenor.bh.util.BundlePathUtils.buildBundleVersionPathFromBundleName;
import static java.util.stream.Collectors.toCollection;
import static org.jfrog.security.crypto.signing.dsse.util.DsseUtils.decodeBase64;

@Slf4j
@RequiredArgsConstructor
public class BundlePromotionEvcV1SingleMigrationTx {
    /**
     * Used for the JDBC helper that updates the promotion record's schema, and for deleting the
     * old V1 file.
     */
    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;
    /**
     * Signs the rebuilt payload into a new DSSE envelope.
     */
    private final CryptoDsseSignaturesService cryptoService;

    private final BundleMigrationService bundleMigrationService;
    private final BundlePlatformService bundlePlatformService;
    private final BundleManifestService bundleManifestService;
    private final BundleEnvelopeService bundleEnvelopeService;

    /**
     * REQUIRES_NEW suspends any caller transaction and runs this promotion in a fresh one, so its
     * commit or rollback is separate from the caller's and from other promotions migrated in the
     * same run.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void migratePromotionEvidence(@NonNull BundleEvidenceContext ctx, @NonNull PromotionRecord promotion) throws BundleException {
        // Any schema other than V1 is looked up under the V2 name. For selector "prod", V1 reads
        // "prod.evd" and every other schema reads "prod.json.evd".
        var evidenceName = promotion.getSchema() == PromotionSchema.V1 ? getEvidenceNameV1(ctx) : getEvidenceNameV2(ctx);
        var repoPath = buildBundleExtensionsDirPath(ctx, evidenceName);
        // When the Optional is empty, no envelope is written and the record keeps its current
        // schema.
        bundleMigrationService.getOrSkipPromotionEvidence(ctx, repoPath, promotion, PromotionSchema.V3)
                .ifPresent(envelope -> migratePromotionEvidenceToV3(ctx, promotion, envelope, repoPath));
    }

    /**
     * Steps run in a fixed order: store the new envelope, then update the record, then delete the
     * old file. If signing or storing throws, the record update and the delete are never reached.
     */
    private void migratePromotionEvidenceToV3(@NonNull BundleEvidenceContext ctx,
                                              @NonNull PromotionRecord promotion,
                                              @NonNull Envelope envelopeV1,
                                              @NonNull String repoPath) {
        // Save the new promotion evidence
        var signingKey = bundleMigrationService.getSigningKey(envelopeV1, ctx.getReleaseBundleName(), ctx.getReleaseBundleVersion());
        // The signing key is looked up before the payload is rebuilt, so a failed key lookup stops
        // the migration before anything is written.
        var evidenceV2 = buildPromotionExtensionV2(promotion, ctx, envelopeV1);
        var evidencePath = buildBundleExtensionsDirPath(ctx, getEvidenceNameV2(ctx));
        var rawPayload = writeBytesCamelCase(evidenceV2);
        // The parameter is reassigned to the newly signed envelope. The old envelope is not needed
        // after its payload has been decoded.
        envelopeV1 = cryptoService.createSignature(signingKey.getName(), "application/vnd.in-toto+json", rawPayload);
        bundleEnvelopeService.storeEnvelope(evidencePath, envelopeV1);

        // Update the promotion record to V3
        updatePromotionRecordSchema(bridgeToArtifactory.getJdbcHelper(), V3, promotion.getPromotionId());

        // Remove old promotion
        if (promotion.getSchema() == V1) {
            // Only V1 evidence has a different file name. For a V2 record, repoPath equals
            // evidencePath, so deleting it would remove the envelope just stored.
            bridgeToArtifactory.deleteFile(repoPath);
        }
    }

    /**
     * Decodes the envelope's base64 payload and reads the extension wrapper in the case convention
     * of its schema. A V2 payload is returned as read, without rebuilding its subjects or
     * predicate.
     */
    @NonNull
    private BundlePromotionEvcV2Deprecated buildPromotionExtensionV2(@NonNull PromotionRecord promotion, @NonNull BundleEvidenceContext ctx, @NonNull Envelope envelopeV1) {
        // Extract raw payload from a promotion evidence
        var rawPayload = decodeBase64(envelopeV1.getPayload());

        // Build promotion evidence converted to V2
        if (promotion.getSchema() == V1) {
            var extension = readSnakeCase(rawPayload, BundleExtensionDeprecated.class);
            var evidenceV1 = convertSnakeCase(extension.getPayload(), BundlePromotionEvcV1Deprecated.class);
            return buildBundlePromotionEvidenceV2(ctx, evidenceV1);
        } else {
            var extension = readCamelCase(rawPayload, BundleExtensionDeprecated.class);
            return convertCamelCase(extension.getPayload(), BundlePromotionEvcV2Deprecated.class);
        }
    }

    @NonNull
    private BundlePromotionEvcV2Deprecated buildBundlePromotionEvidenceV2(@NonNull BundleEvidenceContext ctx, @NonNull BundlePromotionEvcV1Deprecated evidenceV1) {
        // Fixed type and predicate type are set here. The timestamp is the V1 evidence's creation
        // time, and the V1 data carries no contexts, so an empty list is used.
        return BundlePromotionEvcV2Deprecated.builder()
                .type("application/vnd.com.jfrog.evidence+json")
                .subject(buildBundlePromotionSubjects(ctx, evidenceV1))
                .predicateType("https://jalrenor.com/promotion/v1")
                .predicate(buildBundlePromotionPredicate(evidenceV1))
                .timestamp(evidenceV1.getCreated())
                .contexts(List.of())
                .build();
    }

    @NonNull
    private BundlePromotionPredicateV2Deprecated buildBundlePromotionPredicate(@NonNull BundlePromotionEvcV1Deprecated evidenceV1) {
        // The service id comes from the running platform, not from the V1 evidence. The other
        // fields are copied from the V1 evidence unchanged.
        return BundlePromotionPredicateV2Deprecated.builder()
                .environment(evidenceV1.getEnvironment())
                .serviceId(bundlePlatformService.getServiceId())
                .createdBy(evidenceV1.getCreatedBy())
                .includedRepositoryKeys(evidenceV1.getIncludedRepositoryKeys())
                .excludedRepositoryKeys(evidenceV1.getExcludedRepositoryKeys())
                .build();
    }

    @NonNull
    private Set<BundlePromotionSubjectV2Deprecated> buildBundlePromotionSubjects(@NonNull BundleEvidenceContext ctx, @NonNull BundlePromotionEvcV1Deprecated evidenceV1) {
        // LinkedHashSet keeps the V1 artifact order and drops subjects that compare equal. The
        // release bundle subject is appended after all artifacts.
        var subjects = evidenceV1.getArtifacts().stream()
                .map(this::bundlePromotionSubject)
                .collect(toCollection(LinkedHashSet::new));
        addReleaseBundleSubject(ctx, subjects);
        return subjects;
    }

    @NonNull
    private BundlePromotionSubjectV2Deprecated bundlePromotionSubject(@NonNull TargetItemEvcDeprecated artifact) {
        // The V1 artifact checksum is placed in the sha256 digest field as is.
        return BundlePromotionSubjectV2Deprecated.builder()
                .uri(artifact.getPath())
                .digest(BundlePromotionArtifactDigestV2Deprecated.builder().sha256(artifact.getChecksum()).build())
                .annotations(BundlePromotionArtifactAnnotationV2Deprecated.builder().packageType(artifact.getPackageType()).build())
                .build();
    }

    /**
     * Adds a subject for the bundle version itself. Its URI is built from the bundle name, its
     * digest is the manifest's sha256, and its package type is "releasebundles".
     */
    private void addReleaseBundleSubject(@NonNull BundleEvidenceContext ctx, @NonNull Set<BundlePromotionSubjectV2Deprecated> subjects) {
        var subject = BundlePromotionSubjectV2Deprecated.builder()
                .uri(buildBundleVersionPathFromBundleName(ctx))
                .digest(BundlePromotionArtifactDigestV2Deprecated.builder().sha256(bundleManifestService.getBundleManifestSha256(ctx)).build())
                .annotations(BundlePromotionArtifactAnnotationV2Deprecated.builder().packageType("releasebundles").build())
                .build();
        subjects.add(subject);
    }

    @NonNull
    private String getEvidenceNameV2(@NonNull BundleEvidenceContext ctx) {
        // V2 and V3 evidence share this name, which is why the new envelope is stored at the path
        // V2 evidence is read from.
        return ctx.getSelector() + ".json.evd";
    }

    @NonNull
    private String getEvidenceNameV1(@NonNull BundleEvidenceContext ctx) {
        return ctx.getSelector() + ".evd";
    }

    @NonNull
    public static String buildBundleExtensionsDirPath(@NonNull BundleEvidenceContext ctx, @NonNull String evidenceName) {
        return new StringJoiner("/")
                .add(buildBundleVersionPath(ctx))
                .add("extensions")
                .add(evidenceName)
                .toString();
    }
}
