/*
 * Stores and reads release bundle version records through BundleRecordDao, and writes audit
 * entries for creations and status changes through BundleAuditService. Each DAO call is passed to
 * interceptSqlException as a lambda, together with a failure message format and its arguments.
 * Lookups that must find a row turn an empty Optional into a not-found exception after that call
 * returns. Each write changes the row first and then appends its audit entry inside the same
 * lambda. The Tx variants run in a new transaction, while the other methods carry no transaction
 * annotation of their own. BundleSysConfigService supplies the preview limit and the creation
 * timeout, and the permission validator filters grouped reads.
 */
package com.jalrenor.bh.service.dao;

import com.jalrenor.bh.acl.error.BundleNotFoundException;
import com.jalrenor.bh.acl.error.BundleNotImplementedException;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.BundleNameContext;
import com.jalrenor.bh.context.BundleVersionContext;
import com.jalrenor.bh.context.request.bundle.BundleGroupsGetContext;
import com.jalrenor.bh.context.request.bundle.BundleLatestReleasedVersionsContext;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.context.request.bundle.BundleVersionsGetContext;
import com.jalrenor.bh.context.request.bundle.BundlesByArtifactContext;
import com.jalrenor.bh.context.request.bundle.internal.BundleStagesBoardGetContext;
import com.jalrenor.bh.context.request.bundle.internal.BundleVersionsPromotionsGetContext;
import com.jalrenor.bh.dao.BundleRecordDao;
import com.jalrenor.bh.dao.record.AuditRecord;
import com.jalrenor.bh.dao.record.BundleByArtifactRecord;
import com.jalrenor.bh.dao.record.BundlePromotionRecord;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.dao.record.BundleRecordExtended;
import com.jalrenor.bh.dao.record.BundleSummaryRecord;
import com.jalrenor.bh.dao.record.bundle.BundleVersionAuditRecord;
import com.jalrenor.bh.dao.record.json.audit.AuditBundleUpdateContext;
import com.jalrenor.bh.model.audit.AuditSubjectKey;
import com.jalrenor.bh.model.enums.bundle.BundleOrigin;
import com.jalrenor.bh.model.enums.status.BundleXrayTriggeringStatus;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;
import com.jalrenor.bh.model.manifest.model.predicate.BundlePredicateSource;
import com.jalrenor.bh.resource.model.request.retention.BundleRetentionGetContext;
import com.jalrenor.bh.resource.model.request.retention.BundleRetentionGetRequest;
import com.jalrenor.bh.resource.model.response.bundle.element.BundleId;
import com.jalrenor.bh.resource.model.response.bundle.element.LatestReleasedBundleVersion;
import com.jalrenor.bh.resource.model.response.bundle.retention.BundleVersionRetentionRecord;
import com.jalrenor.bh.service.BundleAuditService;
import com.jalrenor.bh.service.BundlePlatformService;
import com.jalrenor.bh.service.BundleSysConfigService;
import com.jalrenor.bh.util.ApplicationContextUtils;
import com.jalrenor.bh.util.BundleJsonUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import jakarta.annotation.Nullable;

import java.time.Instant;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import static com.jalrenor.bh.acl.error.factory.BundleExceptionFactory.buildNotFoundException;
import static com.jalrenor.bh.dao.BundleDatabaseExceptionUtils.interceptSqlException;
import static com.jalrenor.bh.model.enums.bundle.BundleOrigin.APPTRUST_RECEIVED;
import static com.jalrenor.bh.model.enums.bundle.BundleOrigin.RECEIVED;
import static com.jalrenor.bh.model.enums.status.BundleXrayTriggeringStatus.NOT_APPLICABLE;
import static com.jalrenor.bh.model.enums.status.EventStatus.COMPLETED;
import static com.jalrenor.bh.model.enums.status.EventStatus.DRAFT;
import static com.jalrenor.bh.model.enums.status.EventStatus.FAILED;
import static com.jalrenor.bh.model.enums.status.EventStatus.STARTED;
import static com.jalrenor.bh.model.enums.type.AuditSubjectType.CREATION;
import static com.jalrenor.bh.model.enums.type.AuditSubjectType.FINALIZATION;
import static com.jalrenor.bh.model.enums.type.AuditSubjectType.UPDATE;
import static com.jalrenor.bh.util.BundleAuthUtils.*;
import static com.jalrenor.bh.util.BundleProjectUtils.getProjectKeyNormalized;

/**
 * Service over the bundle record table. Callers use it in a fixed order: they create a record with
 * a starting status, then move it through later statuses with the update, complete, finalize or
 * draft methods. Every status change is audited under an AuditSubjectType, and CREATION is the
 * default when a caller gives none.
 */
@Slf4j
@RequiredArgsConstructor
public class BundleRecordService {

    /**
     * Runs every query and update. Its results come back to callers either as they are or
     * unwrapped from Optional.
     */
    private final BundleRecordDao bundleRecordDao;
    /**
     * Supplies, for each grouped entry, the validator that decides read permission. get() is
     * called again for every entry.
     */
    private final BundlePermissionValidatorFactory bundlePermissionValidatorFactory;
    /**
     * Sink for audit rows, and the source of audit history in
     * getNonDeletedBundleVersionAuditRecords.
     */
    private final BundleAuditService bundleAuditService;
    /**
     * Gives the preview limit for grouped reads and the creation timeout in minutes used by
     * isTimedOutBundleRecord.
     */
    private final BundleSysConfigService bundleSysConfigService;
    /**
     * Gives the service id for audits whose caller does not pass one.
     */
    private final BundlePlatformService platformService;

    /**
     * REQUIRES_NEW suspends any surrounding transaction, so the STARTED row and its audit commit
     * on their own even if the caller's transaction later rolls back. Spring applies this only
     * when the call goes through its proxy; a call from inside this class runs without the new
     * transaction.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public long createBundleRecordTx(@NonNull BundleVersionCreateContext ctx, @NonNull String signingKeyName,
                                     @NonNull String serviceId, @NonNull String createdBy,
                                     @NonNull BundleOrigin origin, @NonNull List<BundlePredicateSource> sources)
            throws BundleException {
        // Always starts at STARTED with an empty xray checksum. completeBundleRecord or
        // finalizeBundleRecord fill in the checksum later.
        return createBundleRecord(ctx, EventStatus.STARTED, signingKeyName, serviceId, createdBy, origin, sources, "");
    }

    /**
     * Shortcut for records with the RLM origin and an empty checksum. The caller picks the status,
     * for example DRAFT or STARTED.
     */
    public long createBundleRecord(@NonNull BundleVersionCreateContext ctx, @NonNull EventStatus status,
                                   @NonNull String signingKeyName, @NonNull String serviceId,
                                   @NonNull String createdBy, @NonNull List<BundlePredicateSource> sources)
            throws BundleException {
        // Delegates with origin fixed to RLM; the checksum stays empty until a later update.
        return createBundleRecord(ctx, status, signingKeyName, serviceId, createdBy, BundleOrigin.RLM, sources, "");
    }

    /**
     * Inserts the row and audits it as a CREATION. It returns the generated id, which every later
     * update needs.
     */
    public long createBundleRecord(@NonNull BundleVersionCreateContext ctx, @NonNull EventStatus status,
                                    @NonNull String signingKeyName, @NonNull String serviceId,
                                    @NonNull String createdBy, @NonNull BundleOrigin origin,
                                    @NonNull List<BundlePredicateSource> sources, @Nullable String xraySha256)
            throws BundleException {
        // Insert and audit share one lambda, so a failing insert never produces an audit entry.
        // The returned id is what the rest of the lifecycle keys on.
        return interceptSqlException(() -> {
                    // A new row always starts with xray triggering status NOT_APPLICABLE. Sources
                    // are stored as snake_case JSON, and draft comes from the context rather than
                    // from the status.
                    long bundleId = bundleRecordDao.insertBundleRecord(ctx.getRepositoryKey(),
                            ctx.getReleaseBundleName(),
                            ctx.getReleaseBundleVersion(),
                            serviceId,
                            signingKeyName,
                            status,
                            NOT_APPLICABLE,
                            ctx.getCreatedMillis(),
                            createdBy,
                            origin,
                            BundleJsonUtils.writeJsonSnakeCase(sources),
                            ctx.getTag(),
                            xraySha256,
                            ctx.isDraft());
                    // Audited with the context's created time rather than the current time, so the
                    // audit entry matches the row's creation timestamp.
                    auditBundle(bundleId, serviceId, status, createdBy, ctx.getCreatedMillis());
                    return bundleId;
                },
                "Failed to create a record for %s",
                ctx.getNameAndVersion());
    }

    /**
     * Status-only update in its own transaction, audited as CREATION with no message.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void updateBundleRecordTx(long bundleId, @NonNull EventStatus status) throws BundleException {
        updateBundleRecord(bundleId, status, CREATION);
    }

    /**
     * Same as above, but the audit entry carries eventMessage, for example a failure reason when
     * the status is FAILED.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void updateBundleRecordTx(long bundleId, @NonNull EventStatus eventStatus, @Nullable String eventMessage) throws BundleException {
        updateBundleRecord(bundleId, eventStatus, CREATION, eventMessage, null);
    }

    /**
     * Lets the caller choose the audit subject, for example FINALIZATION, while still committing
     * independently of the caller.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void updateBundleRecordTx(long bundleId, @NonNull EventStatus eventStatus, @NonNull AuditSubjectType subjectType,
                                     @Nullable String eventMessage) throws BundleException {
        updateBundleRecord(bundleId, eventStatus, subjectType, eventMessage, null);
    }

    /**
     * Marks creation done: status COMPLETED, the final xray checksum and the resolved sources,
     * audited under CREATION.
     */
    public void completeBundleRecord(long bundleId, @NonNull String xraySha256,
                                     @NonNull List<BundlePredicateSource> sources) throws BundleException {
        updateBundleRecordWithStatusAndSources(bundleId, xraySha256, sources, COMPLETED, CREATION, null);
    }

    /**
     * Same row change as completeBundleRecord, but the audit entry is filed under FINALIZATION
     * instead of CREATION.
     */
    public void finalizeBundleRecord(long bundleId, @NonNull String xraySha256,
                                     @NonNull List<BundlePredicateSource> sources) throws BundleException {
        updateBundleRecordWithStatusAndSources(bundleId, xraySha256, sources, COMPLETED, FINALIZATION, null);
    }

    /**
     * Keeps the record in DRAFT while storing the checksum and sources computed so far, audited as
     * part of creation.
     */
    public void draftBundleCreateRecord(long bundleId, @NonNull String xraySha256,
                                        @NonNull List<BundlePredicateSource> sources) throws BundleException {
        updateBundleRecordWithStatusAndSources(bundleId, xraySha256, sources, DRAFT, CREATION, null);
    }

    /**
     * Draft edit of an existing record. The update context is serialized into the audit entry so
     * the change itself is recorded.
     */
    public void draftBundleUpdateRecord(long bundleId, @NonNull String xraySha256,
                                        @NonNull List<BundlePredicateSource> sources,
                                        @NonNull AuditBundleUpdateContext auditBundleUpdateContext)
            throws BundleException {
        updateBundleRecordWithStatusAndSources(bundleId, xraySha256,
                sources, DRAFT, UPDATE, auditBundleUpdateContext);
    }

    /**
     * Writes status, checksum and sources in one DAO update, then audits. auditContext may be any
     * object and is serialized to JSON only when it is non-null.
     */
    public void updateBundleRecordWithStatusAndSources(long bundleId, @NonNull String xraySha256,
                                                       @NonNull List<BundlePredicateSource> sources,
                                                       @NonNull EventStatus status,
                                                       @NonNull AuditSubjectType subjectType,
                                                       @Nullable Object auditContext) throws BundleException {
        // Audit failures other than BundleNotImplementedException escape from this lambda after
        // the row update has already run. Whether that update is kept then depends on the caller's
        // transaction.
        interceptSqlException(() -> {
            // Serialized inside the lambda, so a serialization failure is reported with the same
            // message as a DAO failure.
            String sourcesJson = BundleJsonUtils.writeJsonSnakeCase(sources);
            bundleRecordDao.updateBundleRecordSourcesAndStatus(bundleId, status, xraySha256, sourcesJson);
            // The audit entry always carries no event message here; only the status-only update
            // paths pass one.
            auditBundleProgressed(bundleId, status, subjectType, null, auditContext);
        }, "Failed to update a record, id: %d, sources: %s", bundleId, sources);
    }

    /**
     * Status-only update with no message and no audit context.
     */
    public void updateBundleRecord(long bundleId, @NonNull EventStatus status,
                                   @NonNull AuditSubjectType subjectType) throws BundleException {
        updateBundleRecord(bundleId, status, subjectType, null, null);
    }

    /**
     * Status-only update whose audit entry carries the given update context.
     */
    public void updateBundleRecord(long bundleId, @NonNull EventStatus status,
                                   @NonNull AuditSubjectType subjectType,
                                   @Nullable AuditBundleUpdateContext auditBundleUpdateContext) throws BundleException {
        updateBundleRecord(bundleId, status, subjectType, null, auditBundleUpdateContext);
    }

    /**
     * Full form that every status-only update reaches. It changes only the status column, while
     * checksum, sources and draft flag keep their stored values.
     */
    public void updateBundleRecord(long bundleId, @NonNull EventStatus status,
                                   @NonNull AuditSubjectType subjectType, @Nullable String eventMessage,
                                   @Nullable AuditBundleUpdateContext auditBundleUpdateContext) throws BundleException {
        // The row update comes before the audit. If the DAO throws, nothing is audited for this
        // status.
        interceptSqlException(() -> {
            bundleRecordDao.updateBundleRecordStatus(bundleId, status);
            auditBundleProgressed(bundleId, status, subjectType, eventMessage, auditBundleUpdateContext);
        }, "Failed to update a record, id: %d, status: %s", bundleId, status);
    }

    /**
     * Flips only the draft flag. No audit entry is written, unlike the status updates.
     */
    public void updateBundleRecordDraftState(long bundleId, boolean draft) throws BundleException {
        interceptSqlException(() -> bundleRecordDao.updateBundleRecordDraftState(bundleId, draft), "Failed to update draft state for bundle id: %d, draft: %s", bundleId, draft);
    }

    /**
     * Changes only the xray triggering column, which starts as NOT_APPLICABLE on insert. This is
     * not audited.
     */
    public void updateBundleXrayTriggeringStatusRecord(long bundleId, @NonNull BundleXrayTriggeringStatus status)
            throws BundleException {
        interceptSqlException(() -> bundleRecordDao.updateBundleXrayTriggeringStatusRecord(bundleId, status),
                "Failed to update a record, id: %d, xray triggering status: %s", bundleId, status);
    }

    /**
     * Deletes by the repository, name and version triple rather than by id, and writes no audit
     * entry.
     */
    public void deleteBundleRecord(@NonNull BundleVersionContext ctx) throws BundleException {
        interceptSqlException(() -> bundleRecordDao.deleteBundleRecord(ctx.getRepositoryKey(),
                        ctx.getReleaseBundleName(),
                        ctx.getReleaseBundleVersion()),
                "Failed to delete a record, repository: %s, name: %s, version: %s",
                ctx.getRepositoryKey(),
                ctx.getReleaseBundleName(),
                ctx.getReleaseBundleVersion());
    }

    /**
     * Returns the DAO's failed records for the given epoch-millisecond cutoff; which rows qualify
     * is decided in the DAO query.
     */
    public @NonNull List<BundleRecord> getFailedBundleRecords(long beforeEpochMillis) throws BundleException {
        return interceptSqlException(() -> bundleRecordDao.selectFailedBundleRecords(beforeEpochMillis),
                "Failed to select deprecated records");
    }

    public @NonNull List<BundleRecord> selectBundleRecordsByStatus(@NonNull EventStatus status) throws BundleException {
        return interceptSqlException(() -> bundleRecordDao.selectBundleRecordsByStatus(status),
                "Failed to select records by status: %s", status);
    }

    /**
     * Returns an empty OptionalLong when no row matches the triple. getBundleId is the form that
     * throws instead.
     */
    public @NonNull OptionalLong getBundleIdOptional(@NonNull BundleVersionContext ctx) throws BundleException {
        return interceptSqlException(() -> bundleRecordDao.selectBundleId(ctx.getRepositoryKey(),
                        ctx.getReleaseBundleName(),
                        ctx.getReleaseBundleVersion()),
                "Failed to retrieve a record, repository: %s, name: %s, version: %s",
                ctx.getRepositoryKey(),
                ctx.getReleaseBundleName(),
                ctx.getReleaseBundleVersion());
    }

    public @NonNull Optional<BundleRecord> getBundleRecordOptional(@NonNull BundleVersionContext ctx) throws BundleException {
        return interceptSqlException(() -> bundleRecordDao.selectBundleRecord(ctx.getRepositoryKey(),
                        ctx.getReleaseBundleName(),
                        ctx.getReleaseBundleVersion()),
                "Failed to retrieve a record, repository: %s, name: %s, version: %s",
                ctx.getRepositoryKey(),
                ctx.getReleaseBundleName(),
                ctx.getReleaseBundleVersion());
    }

    /**
     * Looks a summary up for one specific origin. getBundleSummaryRecord tries more than one
     * origin on top of this.
     */
    public @NonNull Optional<BundleSummaryRecord> getBundleSummaryRecordOptional(@NonNull BundleVersionContext ctx, @NonNull BundleOrigin origin) {
        return interceptSqlException(() -> bundleRecordDao.selectBundleSummaryRecord(ctx.getRepositoryKey(),
                        ctx.getReleaseBundleName(),
                        ctx.getReleaseBundleVersion(),
                        origin),
                "Failed to retrieve a record, repository: %s, name: %s, version: %s",
                ctx.getRepositoryKey(),
                ctx.getReleaseBundleName(),
                ctx.getReleaseBundleVersion());
    }

    /**
     * Finds the bundles that contain an artifact given by its path and sha256. Both values are
     * repeated in the failure message.
     */
    public @NonNull List<BundleByArtifactRecord> getBundlesByArtifact(@NonNull BundlesByArtifactContext ctx) {
        return interceptSqlException(() -> bundleRecordDao.selectBundleRecordsByArtifact(ctx),
                "Failed to retrieve by artifact path: %s and checksum: %s",
                ctx.getArtifactPath(),
                ctx.getSha256());
    }

    /**
     * bundleNames is printed with toString in the failure message, so a large list makes a long
     * message.
     */
    public @NonNull List<LatestReleasedBundleVersion> getLatestReleasedBundleVersions(@NonNull BundleLatestReleasedVersionsContext ctx,
                                                                                      @NonNull List<String> bundleNames) throws BundleException {
        return interceptSqlException(() -> bundleRecordDao.selectLatestReleasedBundleVersions(ctx, bundleNames),
                "Failed to retrieve latest released versions for names: %s",
                bundleNames.toString());
    }

    /**
     * Lookup by primary id, for callers that already hold the id returned at creation.
     */
    public @NonNull Optional<BundleRecord> getBundleRecordOptional(long bundleId) throws BundleException {
        return interceptSqlException(() -> bundleRecordDao.selectBundleRecord(bundleId),
                "Failed to retrieve a record by bundle_id: %s",
                bundleId);
    }

    /**
     * The not-found exception is built only when the OptionalLong is empty, and it is not passed
     * through interceptSqlException.
     */
    public long getBundleId(@NonNull BundleVersionContext ctx) throws BundleException {
        return getBundleIdOptional(ctx).orElseThrow(() -> buildBundleNotFoundException(ctx));
    }

    /**
     * orElseThrow sits outside interceptSqlException, so a missing row raises the plain not-found
     * exception rather than a wrapped database error.
     */
    public @NonNull BundleOrigin getBundleOrigin(@NonNull String repositoryKey, @NonNull String bundleName, @NonNull String bundleVersion) throws BundleException {
        return interceptSqlException(() -> bundleRecordDao.selectBundleOrigin(repositoryKey, bundleName, bundleVersion),
                "Failed to retrieve origin, repository: %s, name: %s, version: %s",
                repositoryKey,
                bundleName,
                bundleVersion)
                .orElseThrow(() -> buildNotFoundException("Record not found, repository: %s, name: %s, version: %s",
                        repositoryKey,
                        bundleName,
                        bundleVersion));
    }

    /**
     * Throwing form of getBundleRecordOptional, with the same repository, name and version message
     * as getBundleId.
     */
    public @NonNull BundleRecord getBundleRecord(@NonNull BundleVersionContext ctx) throws BundleException {
        return getBundleRecordOptional(ctx).orElseThrow(() -> buildBundleNotFoundException(ctx));
    }

    /**
     * Resolves the origin from the current application context, so the same call can return
     * different rows depending on where it runs.
     */
    public @NonNull BundleSummaryRecord getBundleSummaryRecord(@NonNull BundleVersionContext ctx) throws BundleException {
        BundleOrigin origin = ApplicationContextUtils.getBundleOrigin();
        Optional<BundleSummaryRecord> summary = getBundleSummaryRecordOptional(ctx, origin);
        // Received origins are looked up only under their own value. Any other origin falls back
        // to its received counterpart when nothing matches under itself.
        if (!origin.isReceived()) {
            // Apptrust origins fall back to APPTRUST_RECEIVED and all others to RECEIVED. For
            // example, an apptrust origin with no row of its own is looked up a second time as
            // APPTRUST_RECEIVED.
            BundleOrigin receivedOrigin = origin.isApptrust() ? APPTRUST_RECEIVED : RECEIVED;
            // Optional.or runs the second query only when the first came back empty, so a match on
            // the own origin costs one query.
            summary = summary.or(() -> getBundleSummaryRecordOptional(ctx, receivedOrigin));
        }
        // Not found only after both lookups came back empty (or after the single lookup, for
        // received origins).
        return summary.orElseThrow(() -> buildBundleNotFoundException(ctx));
    }

    /**
     * Paged and filtered listing. Every paging and sorting parameter is repeated in the failure
     * message for diagnosis.
     */
    public @NonNull List<BundleRecordExtended> getBundleRecordsExtended(@NonNull BundleVersionsGetContext ctx, @NonNull String releaseStage) throws BundleException {
        return interceptSqlException(() -> bundleRecordDao.selectBundleRecordsExtended(ctx, releaseStage),
                "Failed to retrieve records with calculated fields, " +
                        "repository: %s, name: %s, filterBy: %s, orderBy: %s, orderDir: %s, offset: %d, limit: %d",
                ctx.getRepositoryKey(),
                ctx.getReleaseBundleName(),
                ctx.getFilterBy(),
                ctx.getOrderBy(),
                ctx.getOrderDirection(),
                ctx.getOffset(),
                ctx.getLimit());
    }

    /**
     * Non-draft records after the given time that are in the given xray triggering status. The
     * filtering happens in the DAO query.
     */
    public @NonNull List<BundleRecord> getNonDraftBundlesAfterTimestamp(@NonNull BundleXrayTriggeringStatus status, long afterEpochMillis)
            throws BundleException {
        return interceptSqlException(() -> bundleRecordDao.selectNonDraftBundlesAfterTimestamp(status, afterEpochMillis),
                "Failed to retrieve records, xrayTriggeringStatus: %s, createdAfter: %d",
                status,
                afterEpochMillis);
    }

    /**
     * orderBy is handed to the DAO as a string such as "bundle_created DESC", and offset and limit
     * page the result.
     */
    public @NonNull List<BundleRecord> getBundleVersions(@NonNull BundleStagesBoardGetContext ctx, @NonNull String orderBy, @NonNull Long offset, @NonNull Long limit) {
        return interceptSqlException(() -> bundleRecordDao.selectBundleVersions(ctx, orderBy, offset, limit),
                "Failed to retrieve records, repository: %s, name: %s",
                ctx.getRepositoryKey(),
                ctx.getReleaseBundleName());
    }

    /**
     * Versions of a bundle by the environment of their current promotion, "New" for those never promoted
     */
    public @NonNull Map<String, List<BundlePromotionRecord>> getBundleRecordsByPromotionEnv(@NonNull BundleVersionsPromotionsGetContext ctx)
            throws BundleException {
        // The board context limits the query to the same repository and name as the promotions
        // request.
        BundleStagesBoardGetContext boardCtx = ctx.toBundleStagesBoardGetContext();
        List<BundlePromotionRecord> records = interceptSqlException(() -> bundleRecordDao.selectBundleRecordsWithCurrentPromotion(boardCtx),
                "Failed to retrieve records with promotions, repository: %s, name: %s",
                ctx.getRepositoryKey(),
                ctx.getReleaseBundleName());
        // Grouping into a LinkedHashMap keeps keys in the order their first record appears in the
        // DAO result. For example, records v3 in PROD, v2 never promoted and v1 in PROD give
        // {PROD: [v3, v1], New: [v2]}.
        return records.stream().collect(Collectors.groupingBy(
                record -> record.getPromotion() == null ? "New" : record.getPromotion().getStage(),
                LinkedHashMap::new, Collectors.toList()));
    }

    /**
     * Audit records of the versions of a bundle, each with its version: the latest versions first, the latest records
     * of each version first, without the records of deleted subjects (those with a DELETED record)
     */
    public @NonNull List<BundleVersionAuditRecord> getNonDeletedBundleVersionAuditRecords(@NonNull BundleVersionsPromotionsGetContext ctx)
            throws BundleException {
        // Offset 0 and a limit of Integer.MAX_VALUE fetch every version, newest created first.
        // That order decides the order of the result.
        List<BundleRecord> bundles = getBundleVersions(ctx.toBundleStagesBoardGetContext(), "bundle_created DESC", 0L, (long) Integer.MAX_VALUE);
        // The audit query is skipped when there are no versions. Sorting newest first before
        // groupingBy keeps each per-bundle list newest first, because grouping preserves encounter
        // order.
        Map<Long, List<AuditRecord>> bundleAudits = bundles.isEmpty() ? Map.of() : bundleAuditService
                .getAuditRecords(bundles.stream().map(BundleRecord::getBundleId).collect(Collectors.toSet())).stream()
                .sorted(Comparator.comparingLong(AuditRecord::getCreated).reversed())
                .collect(Collectors.groupingBy(AuditRecord::getReleaseBundleId));
        // Built across every version's audits, so a DELETED entry hides all entries with the same
        // subject key, whichever version they are stored under.
        Set<AuditSubjectKey> deletedSubjects = bundleAudits.values().stream().flatMap(List::stream)
                .filter(audit -> audit.getEventStatus() == EventStatus.DELETED)
                .map(AuditSubjectKey::new)
                .collect(Collectors.toSet());
        // Versions with no audit entries add nothing to the result. Each surviving entry is paired
        // with its version's number, status and tag.
        return bundles.stream()
                .flatMap(bundle -> bundleAudits.getOrDefault(bundle.getBundleId(), List.of()).stream()
                        .filter(audit -> !deletedSubjects.contains(new AuditSubjectKey(audit)))
                        .map(audit -> BundleVersionAuditRecord.builder().bundleVersion(bundle.getBundleVersion())
                                .bundleStatus(bundle.getStatus()).tag(bundle.getTag()).auditRecord(audit).build()))
                .toList();
    }

    /**
     * Returns the bundle ids the DAO selects, with no arguments.
     */
    public @NonNull List<BundleId> getBundleIds() throws BundleException {
        return interceptSqlException(bundleRecordDao::getBundleIds,
                "Failed to retrieve bundleIds");
    }

    /**
     * Pages through ids for the given repositories without filtering by status; offset and limit
     * go straight to the DAO.
     */
    public @NonNull List<BundleId> getBundleIdsOfAllStatuses(@NonNull List<String> repositoryKeys, long offset, long limit) throws BundleException {
        return interceptSqlException(() -> bundleRecordDao.getBundleIdsOfAllStatuses(repositoryKeys, offset, limit),
                "Failed to retrieve bundle Ids of all statuses");
    }

    /**
     * Returns the bundle names found in the given repositories.
     */
    public @NonNull List<String> getBundleNames(@NonNull List<String> repoKeys) throws BundleException {
        return interceptSqlException(() -> bundleRecordDao.getBundleNames(repoKeys),
                "Failed to retrieve names");
    }

    /**
     * The preview limit from system config caps how many records the DAO groups. Permission
     * filtering happens afterwards, so fewer entries than the limit may be returned.
     */
    public @NonNull Map<BundleRecord, Integer> getBundleRecordsGrouped(@NonNull BundleGroupsGetContext ctx, @NonNull Set<String> repositoryKeys) throws BundleException {
        long limit = bundleSysConfigService.getReleaseBundlePreviewLimit();
        Map<BundleRecord, Integer> bundleRecords = interceptSqlException(() -> bundleRecordDao.selectBundleRecordsGrouped(ctx, repositoryKeys, limit),
                "Failed to retrieve records");
        // Project key filtering happens here, after the query, not in SQL.
        return getPermittedBundleRecords(bundleRecords, ctx.getProjectKey());
    }

    /**
     * Keeps only entries whose repository and name the caller may read in the normalized project.
     * The permission check runs once per entry.
     */
    private @NonNull Map<BundleRecord, Integer> getPermittedBundleRecords(@NonNull Map<BundleRecord, Integer> bundleRecords, @NonNull String projectKey) {
        // The merge function keeps the first value, and LinkedHashMap keeps the input map's
        // iteration order. Keys are already distinct, so no merge occurs.
        return bundleRecords.entrySet()
                .stream()
                .filter(entry -> bundlePermissionValidatorFactory.get().isBundleReadPermitted(entry.getKey().getBundleRepo(), entry.getKey().getBundleName(), getProjectKeyNormalized(projectKey)))
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue,
                        (a, b) -> a,
                        LinkedHashMap::new));
    }

    /**
     * Returns the version the DAO treats as latest for the name. An empty result becomes a
     * not-found exception naming the repository and name.
     */
    public @NonNull String getBundleVersionLatest(@NonNull BundleNameContext ctx) throws BundleException {
        String repoKey = ctx.getRepositoryKey();
        String bundleName = ctx.getReleaseBundleName();
        return interceptSqlException(() -> bundleRecordDao.selectBundleVersionLatest(repoKey, bundleName),
                "Failed to retrieve the latest record, repository: %s, name: %s", repoKey, bundleName)
                .orElseThrow(() -> buildNotFoundException("Records not found, repository: %s, name: %s", repoKey, bundleName));
    }

    /**
     * Counts the versions in one repository.
     */
    public int getBundleVersionsCount(@NonNull String repoKey) throws BundleException {
        return interceptSqlException(() -> bundleRecordDao.selectBundleVersionsCountByRepo(repoKey),
                "Failed to retrieve records count, repository: %s", repoKey);
    }

    /**
     * Returns one count per event status, as the DAO groups them.
     */
    public @NonNull Map<EventStatus, Integer> getBundleVersionsCountGroupedByStatus() throws BundleException {
        return interceptSqlException(bundleRecordDao::selectBundleCountGroupedByStatus,
                "Failed to retrieve count grouped by status");
    }

    /**
     * Retention listing. Request and context together decide which versions are returned, with
     * their promotions.
     */
    public @NonNull List<BundleVersionRetentionRecord> getBundleRecordsRetentionWithPromotions(@NonNull BundleRetentionGetContext ctx, @NonNull BundleRetentionGetRequest req)
            throws BundleException {
        return interceptSqlException(() -> bundleRecordDao.selectBundleRecordsRetentionWithPromotions(ctx, req),
                "Failed to retrieve records with promotions for bundle with name: %s ", ctx.getReleaseBundleName());
    }

    /**
     * Returns the count that goes with getBundleRecordsRetentionWithPromotions for the same
     * context and request.
     */
    public int getBundleRecordsRetentionCount(@NonNull BundleRetentionGetContext ctx, @NonNull BundleRetentionGetRequest req)
            throws BundleException {
        return interceptSqlException(() -> bundleRecordDao.selectBundleRecordsRetentionCount(ctx, req),
                "Failed to retrieve records with promotions count for bundle with name: %s ", ctx.getReleaseBundleName());
    }

    /**
     * Returns the count that goes with getBundleRecordsExtended for the same filter and release
     * stage.
     */
    public int getBundleVersionsCount(@NonNull BundleVersionsGetContext ctx, @NonNull String releaseStage) throws BundleException {
        return interceptSqlException(() -> bundleRecordDao.selectBundleVersionsCount(ctx, releaseStage),
                "Failed to retrieve records count, filterBy: %s", ctx.getFilterBy());
    }

    /**
     * Returns the count that goes with getBundleVersions for the same board context.
     */
    public int getBundleVersionsCount(@NonNull BundleStagesBoardGetContext ctx) throws BundleException {
        return interceptSqlException(() -> bundleRecordDao.selectBundleVersionsCount(ctx),
                "Failed to retrieve records count, searchTerm: %s", ctx.getSearchTerm());
    }

    /**
     * A version can be overwritten when it failed, or when it is still STARTED after the creation
     * timeout, which counts as abandoned.
     */
    public boolean isBundleVersionOverridable(@NonNull BundleRecord bundleRecord) {
        return bundleRecord.getStatus() == FAILED || isTimedOutBundleRecord(bundleRecord);
    }

    /**
     * Audits with the bundle id itself as the subject reference. Creation and progress entries use
     * this path.
     */
    public void auditBundleCreation(@NonNull Long releaseBundleId,
                                    @NonNull String serviceId,
                                    @NonNull EventStatus status,
                                    @NonNull AuditSubjectType subjectType,
                                    @NonNull String createdBy,
                                    long createdMillis,
                                    @Nullable String eventMessage,
                                    @Nullable Object auditContext) {
        // The id's string form becomes the subject reference, so every creation and progress entry
        // for one bundle shares a reference.
        auditBundleOperation(releaseBundleId, serviceId, status, subjectType,
                releaseBundleId.toString(), createdBy, createdMillis, eventMessage, auditContext);
    }

    /**
     * Most general audit writer. A null auditContext stays null instead of being serialized.
     */
    public void auditBundleOperation(@NonNull Long releaseBundleId,
                                     @NonNull String serviceId,
                                     @NonNull EventStatus status,
                                     @NonNull AuditSubjectType subjectType,
                                     @NonNull String subjectReference,
                                     @NonNull String createdBy,
                                     long createdMillis,
                                     @Nullable String eventMessage,
                                     @Nullable Object auditContext) {
        // The arguments are not in this method's parameter order: createdMillis comes before
        // createdBy. Keep this in mind when changing either signature.
        bundleAuditService.appendAuditRecord(
                releaseBundleId,
                serviceId,
                status,
                subjectType,
                subjectReference,
                createdMillis,
                createdBy,
                auditContext == null ? null : BundleJsonUtils.writeJsonSnakeCase(auditContext),
                null,
                eventMessage);
    }

    /**
     * Same as above, but the service id comes from the platform service.
     */
    public void auditBundleOperation(@NonNull Long releaseBundleId,
                                     @NonNull EventStatus status,
                                     @NonNull AuditSubjectType subjectType,
                                     @NonNull String subjectReference,
                                     @NonNull String createdBy,
                                     long createdMillis,
                                     @Nullable String eventMessage,
                                     @Nullable Object auditContext) {
        auditBundleOperation(releaseBundleId,
                platformService.getServiceId(),
                status,
                subjectType,
                subjectReference,
                createdBy,
                createdMillis,
                eventMessage,
                auditContext);
    }

    /**
     * Audits without letting a RuntimeException reach the caller. Use it where a failed audit must
     * not abort the operation. The audit context is always null.
     */
    public void auditBundleOperationQuiet(@NonNull Long releaseBundleId,
                                          @NonNull EventStatus status,
                                          @NonNull AuditSubjectType subjectType,
                                          @NonNull String subjectReference,
                                          @NonNull String createdBy,
                                          long createdMillis,
                                          @Nullable String eventMessage) {
        try {
            auditBundleOperation(releaseBundleId, status, subjectType, subjectReference,
                    createdBy, createdMillis, eventMessage, null);
        } catch (RuntimeException e) {
            // The exception is the last argument after the three placeholders, so SLF4J logs it as
            // the stack trace.
            log.error("Failed to audit {} with status: {} for subject: {}",
                    subjectType, status, subjectReference, e);
        }
    }

    /**
     * Creation audit with no message and no context, used right after the insert.
     */
    public void auditBundle(@NonNull Long bundleId, @NonNull String serviceId,
                            @NonNull EventStatus status, @NonNull String createdBy, long createdMillis) {
        auditBundleCreation(bundleId, serviceId, status, CREATION, createdBy, createdMillis, null, null);
    }

    /**
     * True only for STARTED records created strictly before now minus the timeout. For example, a
     * 30-minute timeout at now=10,000,000 ms gives a cutoff of 8,200,000: a record created at
     * 8,000,000 is timed out, one created at 8,500,000 is not.
     */
    private boolean isTimedOutBundleRecord(@NonNull BundleRecord bundleRecord) {
        int bundleCreationTimeoutMin = bundleSysConfigService.getReleaseBundleCreationTimeoutMin();
        // 60L widens the product to long before multiplying, so large timeouts in minutes do not
        // overflow int.
        long createdBeforeMillis = Instant.now().toEpochMilli() - bundleCreationTimeoutMin * 60L * 1000L;
        return bundleRecord.getStatus() == STARTED && createdBeforeMillis > bundleRecord.getCreatedAt();
    }

    /**
     * Progress audits use the current user and the current time, unlike the creation audit, which
     * uses the context's creator and time.
     */
    private void auditBundleProgressed(@NonNull Long releaseBundleId,
                                       @NonNull EventStatus eventStatus,
                                       @NonNull AuditSubjectType subjectType,
                                       @Nullable String eventMessage,
                                       @Nullable Object auditContext) {
        try {
            // Only BundleNotImplementedException is caught. Any other failure propagates to the
            // update that called this.
            auditBundleCreation(releaseBundleId, platformService.getServiceId(),
                    eventStatus, subjectType, getCurrentUsername(), Instant.now().toEpochMilli(), eventMessage, auditContext);
        } catch (BundleNotImplementedException e) {
            // Auditing is skipped where it is not implemented
        }
    }

    /**
     * Shared not-found builder so every lookup by triple reports the same message.
     */
    private static @NonNull BundleNotFoundException buildBundleNotFoundException(@NonNull BundleVersionContext ctx) {
        return buildNotFoundException("Record not found, repository: %s, name: %s, version: %s",
                ctx.getRepositoryKey(),
                ctx.getReleaseBundleName(),
                ctx.getReleaseBundleVersion());
    }

    /**
     * A null tag is passed to the DAO unchanged. It is shown as an empty string only in the
     * failure message.
     */
    public void updateBundleTag(long bundleId, @Nullable String tag) throws BundleException {
        interceptSqlException(() -> bundleRecordDao.updateBundleRecordTag(bundleId, tag),
                "Failed to update tag %s for Release Bundle, id: %d", tag == null ? "" : tag, bundleId);
    }

    /**
     * Removes the tag through a separate DAO call rather than by storing a null tag.
     */
    public void removeBundleTag(long bundleId) throws BundleException {
        interceptSqlException(() -> bundleRecordDao.deleteBundleRecordTag(bundleId),
                "Failed to remove tag for Release Bundle, id: %d", bundleId);
    }
}
