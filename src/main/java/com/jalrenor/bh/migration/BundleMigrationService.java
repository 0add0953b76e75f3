/*
 * Wraps the migration DAOs and the crypto-key and envelope services with the lookups and updates
 * used to rewrite stored Release Bundle, promotion, artifact and audit records. Each DAO call is
 * passed as a lambda or method reference to interceptSqlException, together with a format string
 * and arguments describing the failure. Reads return the DAO result as is, and writes discard it.
 * Beyond data access, the class picks a signing key from a DSSE envelope's first signature,
 * falling back to any available key. It also reads bundle or promotion manifests, turning a
 * missing manifest into a schema update on the record plus an empty result.
 */
package com.jalrenor.bh.migration;

import com.jalrenor.bh.acl.error.BundleInternalServerException;
import com.jalrenor.bh.acl.error.BundleNotFoundException;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.BundleSelectorContext;
import com.jalrenor.bh.context.BundleVersionContext;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.dao.BundlePromotionRecordDao;
import com.jalrenor.bh.dao.BundleRecordDao;
import com.jalrenor.bh.dao.record.AuditRecord;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.dao.record.PromotionArtifactRecord;
import com.jalrenor.bh.dao.record.PromotionRecord;
import com.jalrenor.bh.migration.dao.BundleMigrationAuditDao;
import com.jalrenor.bh.migration.dao.BundleMigrationDao;
import com.jalrenor.bh.migration.model.record.BundleActionMessage;
import com.jalrenor.bh.migration.model.record.BundleRecordV1;
import com.jalrenor.bh.migration.model.record.PromotionRecordV1;
import com.jalrenor.bh.model.bundle.BundleArtifact;
import com.jalrenor.bh.model.enums.schema.BundleSchema;
import com.jalrenor.bh.model.enums.schema.PromotionSchema;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;
import com.jalrenor.bh.service.BundleEnvelopeService;
import com.jalrenor.cs.model.CryptoKeyPairName;
import com.jalrenor.cs.service.CryptoKeysService;

import jakarta.annotation.Nullable;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.security.crypto.signing.dsse.model.Envelope;
import org.jfrog.security.crypto.signing.dsse.model.Signature;

import static com.jalrenor.bh.acl.error.factory.BundleExceptionFactory.buildInternalServerException;
import static com.jalrenor.bh.dao.BundleDatabaseExceptionUtils.interceptSqlException;
import static java.util.Arrays.asList;
import static java.util.Optional.empty;
import static java.util.Optional.of;
import static java.util.Optional.ofNullable;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;

/**
 * Lombok generates a constructor taking the four fields in declaration order; the
 * ConstructorProperties names list those parameters in the same order, so reordering the fields
 * means reordering this list too.
 */
@Slf4j
@AllArgsConstructor(onConstructor_ = @ConstructorProperties({"cryptoKeysService", "bundleMigrationDao", "bundleMigrationAuditDao", "bundleEnvelopeService"}))
public class BundleMigrationService {

    // Resolves a signing key by ID, and lists all keys for the fallback in getSigningKey.
    private final CryptoKeysService cryptoKeysService;
    // Serves the bundle, promotion and artifact queries and updates.
    private final BundleMigrationDao bundleMigrationDao;
    // Serves the audit queries, inserts and updates.
    private final BundleMigrationAuditDao bundleMigrationAuditDao;
    // Reads DSSE envelopes from a repository path for the two manifest methods at the end of the
    // class.
    private final BundleEnvelopeService bundleEnvelopeService;

    // Returns the DAO's Optional unchanged; the bundle ID is also the argument of the failure
    // message.
    @NonNull
    public Optional<BundleRecordV1> getBundleRecordV1(long bundleId) {
        return interceptSqlException(
                () -> bundleMigrationDao.selectBundleRecordV1(bundleId),
                "Failed to retrieve a Release Bundle record by ID: %s", bundleId
        );
    }

    // Both schema queries share one DAO method and differ only in the row mapper, so the same rows
    // come back either as V1 records or, below, as current BundleRecord objects.
    @NonNull
    public List<BundleRecordV1> getBundleRecordsV1BySchema(@NonNull BundleSchema schema) {
        return interceptSqlException(
                () -> bundleMigrationDao.selectBundleRecordsBySchema(schema, BundleMigrationDao::mapBundleRecordV1),
                "Failed to retrieve records (V1) by RB schema: %s", schema.name()
        );
    }

    @NonNull
    public List<BundleRecord> getBundleRecordsBySchema(@NonNull BundleSchema schema) {
        return interceptSqlException(
                () -> bundleMigrationDao.selectBundleRecordsBySchema(schema, BundleRecordDao::mapBundleRecord),
                "Failed to retrieve records by RB schema: %s", schema.name()
        );
    }

    @NonNull
    public Optional<PromotionRecordV1> getPromotionRecordV1(long promotionId) {
        return interceptSqlException(
                () -> bundleMigrationDao.selectPromotionRecordV1(promotionId),
                "Failed to retrieve a promotion record by ID: %s", promotionId
        );
    }

    // The varargs schemas are converted to a list twice, once for the query and once for the
    // failure message; calling with no schemas passes an empty list to the DAO.
    @NonNull
    public List<PromotionRecordV1> getPromotionRecordsV1BySchema(@NonNull PromotionSchema... schemas) {
        return interceptSqlException(
                () -> bundleMigrationDao.selectBundlePromotionRecordsBySchema(asList(schemas), BundleMigrationDao::mapPromotionRecordV1),
                "Failed to retrieve promotion records (V1) by schemas: %s", asList(schemas)
        );
    }

    // Same DAO query as getPromotionRecordsV1BySchema, but mapped to current PromotionRecord
    // objects instead of V1 ones.
    @NonNull
    public List<PromotionRecord> getPromotionRecordsBySchema(@NonNull PromotionSchema... schemas) {
        return interceptSqlException(
                () -> bundleMigrationDao.selectBundlePromotionRecordsBySchema(asList(schemas), BundlePromotionRecordDao::mapPromotionRecord),
                "Failed to retrieve promotion records (V1) by schemas: %s", asList(schemas)
        );
    }

    @NonNull
    public List<BundleActionMessage> getLatestActionMessages() {
        return interceptSqlException(
                bundleMigrationDao::selectLatestActionMessages,
                "Failed to retrieve latest action messages"
        );
    }

    @NonNull
    public List<PromotionArtifactRecord> getPromotionArtifactsWithoutPackageType() {
        return interceptSqlException(
                bundleMigrationDao::selectPromotionArtifactsWithoutPackageType,
                "Failed to retrieve promotion artifacts without a package type"
        );
    }

    // Returns artifacts keyed by a Long as built by the DAO; unlike the other reads, the failure
    // message carries no bundle ID.
    @NonNull
    public Map<Long, BundleArtifact> getBundleArtifactsWithRepoPath(long bundleId) {
        return interceptSqlException(
                () -> bundleMigrationDao.selectBundleArtifactsWithRepoPath(bundleId),
                "Failed to retrieve Release Bundle artifacts"
        );
    }

    // This and the next read go to the audit DAO rather than the migration DAO, and both return V1
    // records that lack a matching audit.
    @NonNull
    public List<BundleRecordV1> getBundlesVersionsWithoutAudits() {
        return interceptSqlException(
                bundleMigrationAuditDao::selectBundleVersionsWithoutAudits,
                "Failed to retrieve Release Bundle records without creation audit"
        );
    }

    @NonNull
    public List<PromotionRecordV1> getPromotionsWithoutAudits() {
        return interceptSqlException(
                bundleMigrationAuditDao::selectPromotionsWithoutAudits,
                "Failed to retrieve promotion records without corresponding audit"
        );
    }

    // Filters legacy-context audits by subject type, while the next method filters by subject
    // reference string.
    @NonNull
    public List<AuditRecord> getAuditsWithLegacyContext(@NonNull AuditSubjectType subjectType) {
        return interceptSqlException(
                () -> bundleMigrationAuditDao.selectAuditsWithLegacyContext(subjectType),
                "Failed to retrieve Release Bundle Audit records by subject type: %s", subjectType
        );
    }

    @NonNull
    public List<AuditRecord> getAuditsWithLegacyContextByRef(@NonNull String subjectReference) {
        return interceptSqlException(
                () -> bundleMigrationAuditDao.selectAuditsWithLegacyContextByRef(subjectReference),
                "Failed to retrieve Release Bundle Audit records by subject reference: %s", subjectReference
        );
    }

    // The audit update methods format their Long ID with %d in the failure message.
    public void updateAuditWithLegacyContext(@NonNull Long auditId, @NonNull Map<String, Object> context) {
        interceptSqlException(
                () -> bundleMigrationAuditDao.updateAuditWithLegacyContext(auditId, context),
                "Failed to update a Release Bundle audit (context) with ID: %d", auditId
        );
    }

    public void updateAuditWithEventMessage(@NonNull Long auditId, @NonNull String eventMessage) {
        interceptSqlException(
                () -> bundleMigrationAuditDao.updateAuditWithEventMessage(auditId, eventMessage),
                "Failed to update a Release Bundle audit (event_message) with ID: %d", auditId
        );
    }

    // The parameter named eventMessage is passed to the event-context update, not the
    // event-message one.
    public void updateAuditWithEventContext(@NonNull Long auditId, @NonNull String eventMessage) {
        interceptSqlException(
                () -> bundleMigrationAuditDao.updateAuditWithEventContext(auditId, eventMessage),
                "Failed to update a Release Bundle audit (event_context) with ID: %d", auditId
        );
    }

    // The arguments are reordered for the DAO insert: serviceId moves to follow the bundle ID, and
    // createdAt goes before createdBy; contextJson is the only argument allowed to be null.
    public void createAuditWithLegacyContext(@NonNull Long releaseBundleId,
                                             @NonNull EventStatus eventStatus,
                                             @NonNull AuditSubjectType subjectType,
                                             @NonNull String subjectReference,
                                             @NonNull String serviceId,
                                             @NonNull String createdBy,
                                             @NonNull Long createdAt,
                                             @Nullable String contextJson) {
        interceptSqlException(
                () -> bundleMigrationAuditDao.insertAuditWithLegacyContext(
                        releaseBundleId, serviceId, eventStatus, subjectType, subjectReference, createdAt,
                        createdBy, contextJson
                ),
                "Failed to insert an audit creation record, RB ID: %d, status: %s", releaseBundleId, eventStatus
        );
    }

    // Also called by getOrSkipBundleManifest when a manifest is missing, so the same failure
    // handling applies there.
    public void updateBundleRecordSchema(long bundleId, @NonNull BundleSchema schema) {
        interceptSqlException(
                () -> bundleMigrationDao.updateBundleSchema(bundleId, schema),
                "Failed to update schema: %s of RB with ID: %d", schema, bundleId
        );
    }

    public void updatePromotionRecordSchema(long promotionId, @NonNull PromotionSchema schema) {
        interceptSqlException(
                () -> bundleMigrationDao.updatePromotionSchema(promotionId, schema),
                "Failed to update schema: %s of promotion with ID: %d", schema, promotionId
        );
    }

    public void updateBundleSigningKey(long bundleId, @NonNull String signingKey) {
        interceptSqlException(
                () -> bundleMigrationDao.updateBundleSigningKey(bundleId, signingKey),
                "Failed to update signing key: %s of RB with ID: %d", signingKey, bundleId
        );
    }

    public void updateBundleStatus(long bundleId, @NonNull EventStatus status) {
        interceptSqlException(
                () -> bundleMigrationDao.updateBundleStatus(bundleId, status),
                "Failed to update creation status: %s of RB with ID: %d", status, bundleId
        );
    }

    public void updatePromotionStatus(long promotionId, @NonNull EventStatus status) {
        interceptSqlException(
                () -> bundleMigrationDao.updatePromotionStatus(promotionId, status),
                "Failed to update promotion status: %s of promotion with ID: %d", status, promotionId
        );
    }

    public void updatePromotionArtifactPackageType(long promotionArtifactId, @NonNull String packageType) {
        interceptSqlException(
                () -> bundleMigrationDao.updatePromotionArtifactPackageType(promotionArtifactId, packageType),
                "Failed to update promotion artifact package type: %s of promotion artifact with ID: %d", packageType, promotionArtifactId
        );
    }

    // The whole artifact is handed to the DAO, which decides which of its fields are written for
    // this artifact ID.
    public void updateBundleArtifactPathAndName(long bundleArtifactId, @NonNull BundleArtifact artifact) {
        interceptSqlException(
                () -> bundleMigrationDao.updateBundleArtifactPathAndName(bundleArtifactId, artifact),
                "Failed to update Release Bundle artifact's path and name with ID: %d", bundleArtifactId
        );
    }

    // Tries the key ID of the envelope's first signature, and otherwise returns whatever key
    // getKeys yields first from its stream.
    @NonNull
    public CryptoKeyPairName getSigningKey(@NonNull BundleVersionContext ctx, @NonNull Envelope envelope) {
        var signature = envelope.getSignatures().getFirst();
        // A null first signature maps to an empty key ID, which skips the ID lookup and goes
        // straight to the fallback.
        var keyId = ofNullable(signature).map(Signature::getKeyid).orElse("");

        // Only BundleException is caught and logged; any other exception from getKey propagates.
        // Example: if getKey("k1") throws a BundleException, a warning names k1 and the bundle,
        // then any key from getKeys is returned; if getKeys is empty, an internal server exception
        // is thrown instead.
        try {
            if (isNotEmpty(keyId)) {
                return cryptoKeysService.getKey(keyId);
            }
        } catch (BundleException bundleException) {
            log.warn("Failed to get signing key: {} of {}", keyId, ctx.getNameAndVersion());
        }

        // Fall back to any available key
        return cryptoKeysService.getKeys().stream().findAny()
                .orElseThrow(() -> buildInternalServerException("Failed to get any signing key from Artifactory"));
    }

    // Returns the envelope at repoPath when it can be read. A BundleNotFoundException is treated
    // as an absent manifest: the bundle record moves to the given schema and empty is returned. A
    // BundleInternalServerException is logged with its stack trace and also yields empty, but
    // leaves the record's schema as it was. Other exceptions propagate.
    @NonNull
    public Optional<Envelope> getOrSkipBundleManifest(@NonNull BundleVersionBaseContext ctx,
                                                      @NonNull BundleSchema schema,
                                                      @NonNull String repoPath,
                                                      long bundleId) {
        try {
            return of(bundleEnvelopeService.readEnvelope(repoPath));
        } catch (BundleNotFoundException e) {
            var bundlePath = ctx.getNameAndVersion();
            log.info("Release Bundle manifest not found for {}; updating the record to schema: {}", bundlePath, schema);
            // The schema update runs before returning empty, so if it throws, that exception
            // propagates instead of the empty result.
            updateBundleRecordSchema(bundleId, schema);
            return empty();
        } catch (BundleInternalServerException e) {
            var bundlePath = ctx.getNameAndVersion();
            log.warn("Failed to read Release Bundle manifest for {}; updating the record to schema: {}", bundlePath, schema, e);
            return empty();
        }
    }

    // Mirrors getOrSkipBundleManifest for promotions. It logs the bundle name and version from the
    // selector context, and on a missing manifest it updates the promotion record rather than the
    // bundle record.
    @NonNull
    public Optional<Envelope> getOrSkipPromotionManifest(@NonNull BundleSelectorContext ctx,
                                                         @NonNull PromotionSchema schema,
                                                         @NonNull String repoPath,
                                                         long promotionId) {
        try {
            return of(bundleEnvelopeService.readEnvelope(repoPath));
        } catch (BundleNotFoundException e) {
            log.info("Release Bundle promotion manifest not found for {}/{}", ctx.getReleaseBundleName(), ctx.getReleaseBundleVersion());
            updatePromotionRecordSchema(promotionId, schema);
            return empty();
        } catch (BundleInternalServerException e) {
            log.warn("Failed to read Release Bundle promotion manifest for {}/{}; updating the record to schema: {}",
                    ctx.getReleaseBundleName(), ctx.getReleaseBundleVersion(), schema, e
            );
            // As in the bundle variant, this path leaves the promotion's schema untouched.
            return empty();
        }
    }

}
