/*
 * Stores and reads release bundle promotion records through BundlePromotionRecordDao, and writes
 * audit entries for promotion creation, creation-time changes and most status changes. Methods
 * ending in Tx add Spring transaction boundaries around the plain methods. The create and re-time
 * variants join the caller's transaction, while the status and Xray retrieval variants use
 * REQUIRES_NEW so they commit in their own transaction. Bundle ids are resolved from request
 * contexts through BundleRecordService before the DAO is called. Every audit write goes through
 * one private auditPromotion, which uses the promotion id as the subject reference and serializes
 * the context as snake_case JSON.
 */
package com.jalrenor.bh.service.dao;

import com.jalrenor.bh.acl.error.BundleInternalServerException;
import com.jalrenor.bh.acl.error.BundleNotFoundException;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.BundleVersionContext;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.context.request.promotion.PromotionBaseContext;
import com.jalrenor.bh.context.request.promotion.PromotionByArtifactContext;
import com.jalrenor.bh.context.request.promotion.PromotionByEnvContext;
import com.jalrenor.bh.context.request.promotion.PromotionCreateContext;
import com.jalrenor.bh.context.request.promotion.PromotionDeleteContext;
import com.jalrenor.bh.context.request.promotion.PromotionsGetByBundleContext;
import com.jalrenor.bh.context.request.promotion.PromotionsGetByVersionContext;
import com.jalrenor.bh.context.request.promotion.options.PromotionOperationType;
import com.jalrenor.bh.dao.BundlePromotionRecordDao;
import com.jalrenor.bh.dao.record.AuditRecord;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.dao.record.PromotionRecord;
import com.jalrenor.bh.dao.record.json.audit.AuditPromotionContext;
import com.jalrenor.bh.dao.record.json.audit.AuditPromotionPathMapping;
import com.jalrenor.bh.model.bundle.BundleArtifactProperty;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.status.PromotionXrayRetrievalStatus;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;
import com.jalrenor.bh.model.enums.type.PromotionAuthorizationType;
import com.jalrenor.bh.model.enums.type.PromotionType;
import com.jalrenor.bh.resource.model.request.promotion.CreatePromotionRequest;
import com.jalrenor.bh.resource.model.request.promotion.element.PromotionPathMapping;
import com.jalrenor.bh.resource.model.response.promotion.element.BundlePromotionArtifactSummary;
import com.jalrenor.bh.service.BundleAuditService;
import com.jalrenor.bh.util.BundleJsonUtils;

import jakarta.annotation.Nullable;

import java.sql.SQLException;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import static com.jalrenor.bh.acl.error.factory.BundleExceptionFactory.buildInternalServerException;
import static com.jalrenor.bh.acl.error.factory.BundleExceptionFactory.buildNotFoundException;
import static com.jalrenor.bh.dao.BundleDatabaseExceptionUtils.interceptSqlException;

/**
 * Lombok's RequiredArgsConstructor generates a constructor taking the three final fields below, in
 * declaration order.
 */
@Slf4j
@RequiredArgsConstructor
public class BundlePromotionRecordService {

    /**
     * Target of every promotion-record SQL call in this class; its calls are wrapped by
     * interceptSqlException or, in one lookup, by an explicit SQLException catch.
     */
    private final BundlePromotionRecordDao bundlePromotionRecordDao;
    /**
     * Turns repository, name and version contexts into the numeric bundle id that promotion rows
     * and audit entries are keyed by.
     */
    private final BundleRecordService bundleRecordService;
    /**
     * Used both to append promotion audit entries and to read back the latest audit records of a
     * bundle.
     */
    private final BundleAuditService bundleAuditService;

    /**
     * Runs as one transaction: it resolves the bundle id, inserts the record and appends a
     * creation audit entry. The audit entry's created time is the context's createdMillis, the
     * same value stored on the row.
     */
    @Transactional
    public long createPromotionRecordTx(@NonNull PromotionCreateContext ctx, @NonNull CreatePromotionRequest request,
                                        @NonNull String serviceId, @NonNull EventStatus status,
                                        @NonNull PromotionXrayRetrievalStatus retrievalStatus,
                                        @NonNull String createdBy, @NonNull PromotionType promotionType,
                                        @Nullable String targetsMappingSha)
        throws BundleException {

        // Resolved once here and reused for both the insert and the audit entry, so both refer to
        // the same bundle.
        long bundleId = bundleRecordService.getBundleId(ctx);
        long promotionId = createPromotionRecord(
            ctx, request, serviceId, status, retrievalStatus, createdBy, bundleId, promotionType, targetsMappingSha
        );

        // The list must not be null, because isEmpty is called on it below; an empty list is
        // stored in the audit context as null rather than as an empty list.
        List<BundleArtifactProperty> properties = request.getArtifactAdditionalProperties();
        AuditPromotionContext promotionContext = AuditPromotionContext.builder()
            .environment(request.getStage())
            .includedRepositoryKeys(request.getIncludedRepositoryKeys())
            .excludedRepositoryKeys(request.getExcludedRepositoryKeys())
            .promotionCreatedMillis(ctx.getCreatedMillis())
            .operationType(ctx.getOperationType())
            .artifactAdditionalProperties(properties.isEmpty() ? null : properties)
            .promotionAuthorizationType(request.resolvePromotionAuthorizationType())
            .pathMappings(convertPathMappings(request))
            .build();

        // Uses the public overload, so the audit entry carries no event message.
        auditPromotion(promotionId, bundleId, promotionContext, status, createdBy,
            ctx.getCreatedMillis(), promotionType);

        return promotionId;
    }

    /**
     * Sets the stored creation time to the context's createdMillis, then audits with values taken
     * from the passed record. Only the record's id, stage, status, creator, type, bundle id and
     * authorization type are read, so its own old creation time plays no part.
     */
    @Transactional
    public void updatePromotionRecordCreationTimeTx(@NonNull PromotionCreateContext ctx,
                                                    @NonNull PromotionRecord promotionRecord)
        throws BundleException {

        updatePromotionRecordCreationTime(promotionRecord.getPromotionId(), ctx.getCreatedMillis());

        //Audit
        auditPromotion(ctx, promotionRecord.getStage(), promotionRecord.getStatus(),
            promotionRecord.getCreatedBy(), promotionRecord.getType(), promotionRecord.getPromotionId(),
            promotionRecord.getBundleId(), promotionRecord.getAuthorizationType());
    }

    /**
     * Builds a minimal audit context with only environment, the new creation millis and the
     * authorization type. It omits the repository keys, path mappings and operation type used when
     * the promotion was created.
     */
    private void auditPromotion(PromotionCreateContext ctx, String environment, EventStatus status,
                                String createdBy, PromotionType promotionType, long promotionId, long bundleId,
                                PromotionAuthorizationType authorizationType) {
        AuditPromotionContext promotionContext = AuditPromotionContext.builder()
            .environment(environment)
            .promotionCreatedMillis(ctx.getCreatedMillis())
            .promotionAuthorizationType(authorizationType)
            .build();

        auditPromotion(promotionId, bundleId, promotionContext, status, createdBy,
            ctx.getCreatedMillis(), promotionType);
    }

    /**
     * Inserts the row without auditing and returns the generated id boxed. The stored
     * authorization type comes from request.resolvePromotionAuthorizationType(), and
     * targetsMappingSha may be null.
     */
    @NonNull
    public Long createPromotionRecord(@NonNull PromotionCreateContext ctx, @NonNull CreatePromotionRequest request,
                                      @NonNull String serviceId, @NonNull EventStatus status,
                                      @NonNull PromotionXrayRetrievalStatus retrievalStatus,
                                      @NonNull String createdBy, long bundleId,
                                      PromotionType type, @Nullable String targetsMappingSha) {
        // The format string and its four arguments name the bundle coordinates and stage for the
        // error raised when the insert fails.
        return interceptSqlException(
            () -> bundlePromotionRecordDao.insertBundlePromotionRecord(
                bundleId,
                request.getStage(),
                serviceId,
                status,
                retrievalStatus,
                ctx.getCreatedMillis(),
                createdBy,
                type,
                targetsMappingSha,
                ctx.getOperationType(),
                request.resolvePromotionAuthorizationType()),
            "Failed to create a promotion record, repository: %s, name: %s, version: %s, environment: %s",
            ctx.getRepositoryKey(), ctx.getReleaseBundleName(), ctx.getReleaseBundleVersion(), request.getStage());
    }

    /**
     * Private helper with no audit of its own; updatePromotionRecordCreationTimeTx appends the
     * audit entry after calling it.
     */
    private void updatePromotionRecordCreationTime(long promotionId, long createdMillis) throws BundleException {
        interceptSqlException(
            () -> bundlePromotionRecordDao.updatePromotionRecordCreationTime(promotionId, createdMillis),
            "Failed to update the creation time of the promotion record, id: %d, createdMillis: %d",
            promotionId, createdMillis);
    }

    /**
     * REQUIRES_NEW suspends any caller transaction, so the retrieval status commits on its own
     * even if the caller later rolls back.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void updatePromotionXrayRetrievalStatusTx(long promotionId,
                                                     @NonNull PromotionXrayRetrievalStatus retrievalStatus)
        throws BundleException {
        updatePromotionXrayRetrievalStatus(promotionId, retrievalStatus);
    }

    /**
     * Loads the record by id before updating; a missing id surfaces as an internal server
     * exception from getPromotionRecord(long).
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void updatePromotionStatusTx(long promotionId, @NonNull EventStatus status, @Nullable String message,
                                        @NonNull PromotionType type) throws BundleException {
        updatePromotionStatus(promotionId, status, message, type);
    }

    /**
     * Same as the overload above with a null event message.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void updatePromotionStatusTx(long promotionId, @NonNull EventStatus status, @NonNull PromotionType type)
        throws BundleException {
        updatePromotionStatus(promotionId, status, type);
    }

    /**
     * The caller supplies the audit context as a raw map, and the promotion type is taken from the
     * record itself.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void updatePromotionStatusTx(@NonNull PromotionRecord promotion, @NonNull EventStatus status,
                                        @NonNull Map<String, Object> auditContext) throws BundleException {
        updatePromotionStatus(promotion, status, null, auditContext);
    }

    /**
     * Updates only the stored status; no audit entry is appended.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void updatePromotionStatusWithoutAuditingTx(long promotionId, @NonNull EventStatus status)
        throws BundleException {
        updatePromotionStatusWithoutAuditing(promotionId, status);
    }

    /**
     * Joins whatever transaction is active, unlike the Tx variants.
     */
    public void updatePromotionStatus(long promotionId, @NonNull EventStatus status, @NonNull PromotionType type)
        throws BundleException {
        updatePromotionStatus(promotionId, status, null, type);
    }

    /**
     * The audit context is built from the record as read before the status change. For example, a
     * record that was SCANNING and is moved to FAILED gets an audit context built from the
     * SCANNING-era row, while the audit entry's status is FAILED.
     */
    public void updatePromotionStatus(long promotionId, @NonNull EventStatus status, @Nullable String eventMessage,
                                      @NonNull PromotionType type)
        throws BundleException {
        PromotionRecord promotionRecord = getPromotionRecord(promotionId);
        AuditPromotionContext promotionContext =
            AuditPromotionContext.buildAuditContextForPromotion(promotionRecord);
        updatePromotionStatus(promotionRecord, status, eventMessage, type, promotionContext);
    }

    /**
     * Uses promotion.getType() rather than a caller-supplied type, and passes the map through
     * unchanged as the audit context.
     */
    public void updatePromotionStatus(@NonNull PromotionRecord promotion, @NonNull EventStatus status,
                                      @Nullable String eventMessage, @NonNull Map<String, Object> auditContext)
        throws BundleException {
        updatePromotionStatus(promotion, status, eventMessage, promotion.getType(), auditContext);
    }

    /**
     * The audit context is typed Object so that both AuditPromotionContext and Map callers can
     * share it; either is handed to the JSON writer as is. The status update runs before the audit
     * append, inside one interceptSqlException call, so one error message covers both steps.
     */
    private void updatePromotionStatus(@NonNull PromotionRecord promotion, @NonNull EventStatus status,
                                       @Nullable String eventMessage, @NonNull PromotionType type,
                                       @NonNull Object auditContext)
        throws BundleException {
        // Read outside the lambda so the error message arguments can use it as well.
        long promotionId = promotion.getPromotionId();
        interceptSqlException(() -> {
                bundlePromotionRecordDao.updatePromotionRecordStatus(promotionId, status);
                auditPromotion(promotion, status, eventMessage, type, auditContext);
            },
            "Failed to update a promotion status, id: %d, status: %s", promotionId, status
        );
    }

    /**
     * Marks the promotion COMPLETED and then audits with an enriched context. The audit step
     * re-reads the record by id after the status update, so the id must exist or an internal
     * server exception is raised.
     */
    public void updatePromotionCompletedWithContext(@NonNull PromotionCreateContext ctx,
                                                    @NonNull CreatePromotionRequest request,
                                                    @NonNull Long promotionId, @Nullable String eventMessage,
                                                    @NonNull PromotionType type) throws BundleException {
        interceptSqlException(() -> {
                bundlePromotionRecordDao.updatePromotionRecordStatus(promotionId, EventStatus.COMPLETED);
                auditPromotionCompleted(ctx, request, promotionId, eventMessage, type);
            },
            "Failed to update a promotion status, id: %d, status: %s",
            promotionId, EventStatus.COMPLETED
        );
    }

    /**
     * The id is a boxed Long; Lombok's NonNull makes a null id fail with a NullPointerException
     * before any SQL runs.
     */
    public void updatePromotionStatusWithoutAuditing(@NonNull Long promotionId, @NonNull EventStatus status)
        throws BundleException {
        interceptSqlException(() -> bundlePromotionRecordDao.updatePromotionRecordStatus(promotionId, status),
            "Failed to update a promotion status, id: %d, status: %s", promotionId, status
        );
    }

    /**
     * The audit context is built before any database work, so a failure while building it leaves
     * the status untouched.
     */
    public void updatePromotionScanning(@NonNull PromotionCreateContext ctx, @NonNull CreatePromotionRequest request,
                                        @NonNull Long promotionId, @NonNull String createdBy) throws BundleException {
        List<BundleArtifactProperty> properties = request.getArtifactAdditionalProperties();

        AuditPromotionContext promotionContext =
            buildAuditPromotionContextForScanning(ctx, request, properties);

        // Inside this lambda the status is set to SCANNING, the bundle id is resolved and the
        // audit entry is appended, in that order.
        interceptSqlException(() -> {
                bundlePromotionRecordDao.updatePromotionRecordStatus(promotionId, EventStatus.SCANNING);
                long bundleId = bundleRecordService.getBundleId(ctx);
                // The promotion type is fixed to ENVIRONMENT whatever the request says. The
                // entry's created time is the current instant, while the context still carries the
                // promotion's createdMillis.
                auditPromotion(promotionId, bundleId, promotionContext, EventStatus.SCANNING,
                    createdBy, Instant.now().toEpochMilli(), PromotionType.ENVIRONMENT);
            },
            "Failed to update a promotion status, id: %d, status: %s", promotionId, EventStatus.SCANNING
        );
    }

    /**
     * Holds more than the creation-time context: signing key name, included and excluded source
     * paths and the mutable flag are added. getPromotionAuditRecord looks for SCANNING entries,
     * which are the ones written with this context.
     */
    @NonNull
    private AuditPromotionContext buildAuditPromotionContextForScanning(@NonNull PromotionCreateContext ctx,
                                                                        @NonNull CreatePromotionRequest request,
                                                                        @NonNull List<BundleArtifactProperty> properties) {
        return AuditPromotionContext.builder()
            .environment(request.getStage())
            .promotionCreatedMillis(ctx.getCreatedMillis())
            .signingKeyName(ctx.getSigningKeyName())
            .includedRepositoryKeys(request.getIncludedRepositoryKeys())
            .excludedRepositoryKeys(request.getExcludedRepositoryKeys())
            .includedSourcePaths(request.getIncludedSourcePaths())
            .excludedSourcePaths(request.getExcludedSourcePaths())
            .artifactAdditionalProperties(properties.isEmpty() ? null : properties)
            .promotionAuthorizationType(request.resolvePromotionAuthorizationType())
            .pathMappings(convertPathMappings(request))
            .operationType(ctx.getOperationType())
            .mutable(ctx.isMutable())
            .build();
    }

    /**
     * Each request path mapping is converted with toAudit; Stream.toList returns an unmodifiable
     * list, and no mappings gives an empty list rather than null. getPathMappings must not return
     * null.
     */
    @NonNull
    private List<AuditPromotionPathMapping> convertPathMappings(@NonNull CreatePromotionRequest request) {
        return request.getPathMappings()
            .stream()
            .map(PromotionPathMapping::toAudit)
            .toList();
    }

    /**
     * No audit entry is written for retrieval-status changes.
     */
    public void updatePromotionXrayRetrievalStatus(long promotionId,
                                                   @NonNull PromotionXrayRetrievalStatus retrievalStatus)
        throws BundleException {
        interceptSqlException(
            () -> bundlePromotionRecordDao.updatePromotionXrayRetrievalStatusRecord(promotionId, retrievalStatus),
            "Failed to update the Xray retrieval status of the promotion record, id: %d, retrievalStatus: %s",
            promotionId, retrievalStatus);
    }

    /**
     * The row is identified by bundle id plus the context's createdMillis, not by promotion id.
     */
    public void deletePromotionRecord(@NonNull PromotionDeleteContext ctx) throws BundleInternalServerException {
        long bundleId = bundleRecordService.getBundleId(ctx);
        interceptSqlException(
            () -> bundlePromotionRecordDao.deleteBundlePromotionRecord(bundleId, ctx.getCreatedMillis()),
            "Failed to delete a promotion record, repository: %s, name: %s, version: %s, created: %d",
            ctx.getRepositoryKey(), ctx.getReleaseBundleName(), ctx.getReleaseBundleVersion(), ctx.getCreatedMillis());
    }

    /**
     * The cutoff is passed straight to the DAO, which decides how records are compared to it.
     */
    @NonNull
    public List<PromotionRecord> getFailedPromotionRecords(long beforeEpochMillis) throws BundleException {
        return interceptSqlException(() -> bundlePromotionRecordDao.selectFailedPromotionRecords(beforeEpochMillis),
            "Failed to select deprecated promotion records");
    }

    @NonNull
    public List<PromotionRecord> getPromotionRecordsByStatus(@NonNull EventStatus status) throws BundleException {
        return interceptSqlException(() -> bundlePromotionRecordDao.selectPromotionRecordsByStatus(status),
            "Failed to select promotion records by status: %s", status);
    }

    /**
     * Same status query as above but limited to one bundle id.
     */
    @NonNull
    public List<PromotionRecord> getPromotionRecordsByStatus(long bundleId, @NonNull EventStatus status) throws BundleException {
        return interceptSqlException(() -> bundlePromotionRecordDao.selectPromotionRecordsByStatus(bundleId, status),
            "Failed to select promotion records by status: %s, bundle id: %s", status, bundleId);
    }

    /**
     * Like the failed-record query, the cutoff is interpreted entirely by the DAO.
     */
    @NonNull
    public List<PromotionRecord> getNonCompletedTargetPromotionRecords(long beforeEpochMillis) throws BundleException {
        return interceptSqlException(
            () -> bundlePromotionRecordDao.selectNonCompletedTargetPromotionRecords(beforeEpochMillis),
            "Failed to select deprecated stuck of failed target promotion records");
    }

    /**
     * getBundleId is used instead of the optional lookup, so the bundle must already exist.
     * Environment and createdAt narrow the query to a single in-progress row.
     */
    @NonNull
    public Optional<PromotionRecord> getPromotionRecordInProgress(@NonNull BundleVersionContext ctx,
                                                                  @NonNull String environment,
                                                                  @NonNull Long createdAt) throws BundleException {
        long id = bundleRecordService.getBundleId(ctx);
        return interceptSqlException(
            () -> bundlePromotionRecordDao.selectBundlePromotionRecordInProgress(id, environment, createdAt),
            "Failed to retrieve a promotion record in progress, repository: %s, name: %s, version: %s, environment: %s",
            ctx.getRepositoryKey(), ctx.getReleaseBundleName(), ctx.getReleaseBundleVersion(), environment);
    }

    /**
     * OptionalLong has no flatMap, so stream().boxed().findAny() turns it into Optional<Long>.
     * When the bundle id is absent the result is empty and no promotion query runs.
     */
    @NonNull
    public Optional<PromotionRecord> getPromotionRecordOptional(@NonNull BundleVersionBaseContext ctx)
        throws BundleException {
        return bundleRecordService.getBundleIdOptional(ctx)
            .stream()
            .boxed()
            .findAny()
            .flatMap(bundleId -> interceptSqlException(
                () -> bundlePromotionRecordDao.selectBundlePromotionRecord(bundleId, ctx.getCreatedMillis()),
                "Failed to retrieve a promotion record, repository: %s, name: %s, version: %s, created: %d",
                ctx.getRepositoryKey(),
                ctx.getReleaseBundleName(),
                ctx.getReleaseBundleVersion(),
                ctx.getCreatedMillis())
            );
    }

    /**
     * A PromotionBaseContext is passed to the BundleVersionBaseContext overload above. An empty
     * result becomes a not-found exception built from the context's coordinates.
     */
    @NonNull
    public PromotionRecord getPromotionRecord(@NonNull PromotionBaseContext ctx) throws BundleException {
        return getPromotionRecordOptional(ctx)
            .orElseThrow(() -> buildNotFoundException(
                "Promotion record not found, repository: %s, name: %s, version: %s, created: %d",
                ctx.getRepositoryKey(), ctx.getReleaseBundleName(),
                ctx.getReleaseBundleVersion(), ctx.getCreatedMillis())
            );
    }

    /**
     * Unlike the context lookup, a missing id here raises an internal server exception, not a
     * not-found one.
     */
    @NonNull
    public PromotionRecord getPromotionRecord(long promotionId) throws BundleException {
        return getPromotionRecordOptional(promotionId)
            .orElseThrow(() -> buildInternalServerException(
                "Promotion record not found for promotion Id %s",
                promotionId)
            );
    }

    /**
     * Catches SQLException itself instead of using interceptSqlException, and reuses the driver's
     * message as the error text.
     */
    @NonNull
    public Optional<PromotionRecord> getPromotionRecordOptional(long promotionId) throws BundleException {
        try {
            return bundlePromotionRecordDao.selectBundlePromotionRecord(promotionId);
        } catch (SQLException e) {
            throw buildInternalServerException(e, e.getMessage());
        }
    }

    /**
     * The operation types are passed as varargs; calling with none hands the DAO an empty array.
     */
    @NonNull
    public List<PromotionRecord> getPromotionRecords(@NonNull BundleVersionBaseContext ctx,
                                                     @NonNull PromotionOperationType... operationTypes)
        throws BundleException {
        return interceptSqlException(
            () -> bundlePromotionRecordDao.selectBundlePromotionRecords(ctx, operationTypes),
            "Failed to retrieve promotion records, repository: %s, name: %s, version: %s",
            ctx.getRepositoryKey(), ctx.getReleaseBundleName(), ctx.getReleaseBundleVersion());
    }

    /**
     * Returns at most one record, chosen by the DAO, for the same inputs as getPromotionRecords
     * above.
     */
    @NonNull
    public Optional<PromotionRecord> getPromotionLastRecord(@NonNull BundleVersionBaseContext ctx,
                                                     @NonNull PromotionOperationType... operationTypes)
        throws BundleException {
        return interceptSqlException(
            () -> bundlePromotionRecordDao.selectBundleLastPromotionRecord(ctx, operationTypes),
            "Failed to retrieve promotion record, repository: %s, name: %s, version: %s",
            ctx.getRepositoryKey(), ctx.getReleaseBundleName(), ctx.getReleaseBundleVersion());
    }

    /**
     * Filtering, ordering and paging all come from the context; the error message repeats every
     * one of them.
     */
    @NonNull
    public List<PromotionRecord> getPromotionRecords(@NonNull PromotionsGetByVersionContext ctx)
        throws BundleException {
        return interceptSqlException(
            () -> bundlePromotionRecordDao.selectBundlePromotionRecords(ctx),
            "Failed to retrieve promotion records, repository: %s, name: %s, version: %s," +
                " filterBy: %s, orderBy: %s, orderDir: %s, offset: %d, limit: %d",
            ctx.getRepositoryKey(), ctx.getReleaseBundleName(), ctx.getReleaseBundleVersion(),
            ctx.getFilterBy(), ctx.getOrderBy(), ctx.getOrderDirection(), ctx.getOffset(), ctx.getLimit()
        );
    }

    @NonNull
    public List<PromotionRecord> getPendingXrayRecordsAfterTimestamp(long afterEpochMillis) throws BundleException {
        return interceptSqlException(
            () -> bundlePromotionRecordDao.selectPendingXrayRecordsAfterTimestamp(afterEpochMillis),
            "Failed to retrieve promotion records, created_after: %s ,retrievalStatus: %s,",
            afterEpochMillis
        );
    }

    /**
     * Each promotion is paired with its bundle row in the returned map; paging and filtering come
     * from the context.
     */
    @NonNull
    public Map<PromotionRecord, BundleRecord> getPromotionWithBundleRecords(@NonNull PromotionsGetByBundleContext ctx)
        throws BundleException {
        return interceptSqlException(
            () -> bundlePromotionRecordDao.selectPromotionWithBundleRecords(ctx),
            "Failed to retrieve promotion records, repository: %s, name: %s," +
                " filterBy: %s, orderBy: %s, orderDir: %s, offset: %d, limit: %d",
            ctx.getRepositoryKey(), ctx.getReleaseBundleName(), ctx.getFilterBy(),
            ctx.getOrderBy(), ctx.getOrderDirection(), ctx.getOffset(), ctx.getLimit()
        );
    }

    /**
     * The DAO method takes no arguments, so it is passed as a method reference.
     */
    @NonNull
    public Map<EventStatus, Integer> getPromotionsCountByStatus() throws BundleException {
        return interceptSqlException(
            bundlePromotionRecordDao::selectPromotionsCountByStatus,
            "Failed to retrieve promotion records count by status"
        );
    }

    /**
     * Overloaded by context type: this one counts per bundle, the next one per bundle version.
     */
    public int getPromotionsCount(@NonNull PromotionsGetByBundleContext ctx) throws BundleException {
        return interceptSqlException(
            () -> bundlePromotionRecordDao.selectPromotionsCount(ctx),
            "Failed to retrieve promotion records count, filterBy: %s", ctx.getFilterBy()
        );
    }

    public int getPromotionsCount(@NonNull PromotionsGetByVersionContext ctx) throws BundleException {
        return interceptSqlException(
            () -> bundlePromotionRecordDao.selectPromotionsCount(ctx),
            "Failed to retrieve promotion records count, filterBy: %s", ctx.getFilterBy()
        );
    }

    /**
     * The offset is a separate argument, not read from the context.
     */
    @NonNull
    public List<BundlePromotionArtifactSummary> getPromotedBundlesByArtifactPath(@NonNull String repositoryPath,
                                                                                 @NonNull PromotionByArtifactContext ctx,
                                                                                 int offset)
        throws BundleException {
        return interceptSqlException(
            () -> bundlePromotionRecordDao.selectPromoteReleaseBundlesByArtifactPath(repositoryPath, ctx, offset),
            "Failed to retrieve promotion records by artifact path: %s", repositoryPath
        );
    }

    /**
     * Same shape as the artifact-path lookup but keyed by environment name.
     */
    @NonNull
    public List<BundlePromotionArtifactSummary> getPromotedBundlesByEnv(@NonNull String environment,
                                                                        @NonNull PromotionByEnvContext ctx, int offset)
        throws BundleException {
        return interceptSqlException(
            () -> bundlePromotionRecordDao.selectPromoteReleaseBundlesByEnv(environment, ctx, offset),
            "Failed to retrieve promotion records by environment: %s", environment
        );
    }

    /**
     * Searches the latest audit records for a PROMOTION subject in SCANNING status whose reference
     * parses to this id. References written here come from Long.toString(promotionId), so
     * promotion 42 matches reference "42". If several match, findAny returns one of them; none
     * raises BundleNotFoundException.
     */
    @NonNull
    public AuditRecord getPromotionAuditRecord(long releaseBundleId, long promotionId) {
        return bundleAuditService.getAuditRecordsLatest(releaseBundleId, false).stream()
            .filter(ar -> ar.getSubjectType() == AuditSubjectType.PROMOTION)
            .filter(ar -> ar.getEventStatus() == EventStatus.SCANNING)
            .filter(ar -> Long.parseLong(ar.getSubjectReference()) == promotionId)
            .findAny()
            .orElseThrow(() -> new BundleNotFoundException("Promotion could not be found",
                "Promotion %s of %s could not be found".formatted(promotionId, releaseBundleId)));
    }

    /**
     * Keeps only promotion entries whose status reports isCompletedOrMoved; the result is an
     * unmodifiable list and may be empty.
     */
    @NonNull
    public List<AuditRecord> getPromotionAuditRecords(long releaseBundleId) {
        return bundleAuditService.getAuditRecordsLatest(releaseBundleId, false).stream()
            .filter(ar -> ar.getSubjectType() == AuditSubjectType.PROMOTION)
            .filter(ar -> ar.getEventStatus().isCompletedOrMoved())
            .toList();
    }

    /**
     * Takes bundle id and creator from the record and stamps the entry with the current time
     * rather than the promotion's creation time.
     */
    private void auditPromotion(@NonNull PromotionRecord promotion, @NonNull EventStatus eventStatus,
                                @Nullable String eventMessage, @NonNull PromotionType type,
                                @NonNull Object auditContext)
        throws BundleException {
        auditPromotion(promotion.getPromotionId(), promotion.getBundleId(),
            auditContext,
            eventStatus, promotion.getCreatedBy(), Instant.now().toEpochMilli(),
            eventMessage, type);
    }

    /**
     * Starts from the context built from the stored record and overlays the operation type,
     * repository keys, path mappings and pre-promotion id from the request. toBuilder keeps every
     * other field from the record-based context.
     */
    private void auditPromotionCompleted(@NonNull PromotionCreateContext ctx,
                                         @NonNull CreatePromotionRequest request,
                                         @NonNull Long promotionId, @Nullable String eventMessage,
                                         @NonNull PromotionType type)
        throws BundleException {
        PromotionRecord promotionRecord = getPromotionRecord(promotionId);
        AuditPromotionContext ctxAudit =
            AuditPromotionContext.buildAuditContextForPromotion(promotionRecord);

        // Reassigned because the builder returns a new context rather than changing the existing
        // one.
        ctxAudit = ctxAudit.toBuilder()
            .operationType(ctx.getOperationType())
            .includedRepositoryKeys(request.getIncludedRepositoryKeys())
            .excludedRepositoryKeys(request.getExcludedRepositoryKeys())
            .pathMappings(convertPathMappings(request))
            .prePromotionId(ctx.getPrePromotionId())
            .build();

        auditPromotion(promotionId, promotionRecord.getBundleId(),
            ctxAudit,
            EventStatus.COMPLETED,
            promotionRecord.getCreatedBy(),
            Instant.now().toEpochMilli(),
            eventMessage,
            type);
    }

    /**
     * Public entry used by other services as well as by the creation path; it always passes a null
     * event message.
     */
    public void auditPromotion(@NonNull Long promotionId, @NonNull Long bundleId, @NonNull AuditPromotionContext promotionContext, @NonNull EventStatus status, @NonNull String createdBy, @NonNull Long created, @NonNull PromotionType promotionType) {
        auditPromotion(promotionId, bundleId, promotionContext, status, createdBy, created, null, promotionType);
    }

    /**
     * Single point where promotion audit entries are appended. PromotionType.toAuditSubjectType
     * picks the subject, the id becomes a decimal string reference and the context is serialized
     * as snake_case JSON.
     */
    private void auditPromotion(@NonNull Long promotionId, @NonNull Long releaseBundleId,
                                @NonNull Object auditContext, @NonNull EventStatus status,
                                @NonNull String createdBy, @NonNull Long created, @Nullable String eventMessage,
                                @NonNull PromotionType promotionType) {
        AuditSubjectType subjectType = PromotionType.toAuditSubjectType(promotionType);
        bundleAuditService.appendAuditRecord(releaseBundleId, status, subjectType, Long.toString(promotionId), created,
            createdBy, BundleJsonUtils.writeJsonSnakeCase(auditContext), null, eventMessage);
    }
}
