/*
 * Receives a release bundle sent from elsewhere and opens its promotion. In one transaction,
 * createReceivedBundleTx creates the bundle record, its artifact records and its stored signed
 * envelope when the bundle is absent, or checks an existing bundle against the incoming envelope
 * and status. It then validates or creates the targets promotion record. redistributeIfNeeded
 * takes a promotion record and refreshes its creation time while it is still STARTED. The shared
 * BundleVersionCreateContext carries the creation time between steps and is overwritten with the
 * promotion's creation time at the end of each path.
 */
package com.jalrenor.bh.command.distribution;

import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.command.promotion.BundleCreateTargetsPromotionCommand;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.context.request.promotion.PromotionCreateContext;
import com.jalrenor.bh.dao.record.PromotionRecord;
import com.jalrenor.bh.model.enums.bundle.BundleOrigin;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;
import com.jalrenor.bh.model.manifest.BundleManifest;
import com.jalrenor.bh.resource.model.request.distribution.BundleOpenTransactionRequest;
import com.jalrenor.bh.service.BundleEnvelopeService;
import com.jalrenor.bh.service.dao.BundleArtifactRecordService;
import com.jalrenor.bh.service.dao.BundlePromotionRecordService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.service.manifest.BundleManifestService;
import com.jalrenor.bh.util.ApplicationContextUtils;
import com.jalrenor.bh.util.BundleDateTimeUtils;
import com.jalrenor.bh.util.BundleDistributionUtils;
import com.jalrenor.bh.util.BundlePathUtils;
import com.jalrenor.bh.util.BundleRetryStoreRecordUtils;
import com.jalrenor.bh.util.BundleSignatureUtils;
import com.jalrenor.bh.validator.BundlePathValidator;

import java.beans.ConstructorProperties;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.security.crypto.signing.dsse.model.Envelope;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties({
        "bundleRecordService",
        "bundleArtifactRecordService",
        "bundlePathValidator",
        "bundleEnvelopeService",
        "bundleManifestService",
        "bundleCreateTargetsPromotionCommand",
        "bundlePromotionRecordService"}))
public class BundleOpenTransactionTxCommand {
    private final BundleRecordService bundleRecordService;
    private final BundleArtifactRecordService bundleArtifactRecordService;
    private final BundlePathValidator bundlePathValidator;
    private final BundleEnvelopeService bundleEnvelopeService;
    private final BundleManifestService bundleManifestService;
    private final BundleCreateTargetsPromotionCommand bundleCreateTargetsPromotionCommand;
    private final BundlePromotionRecordService bundlePromotionRecordService;

    // Builds a promotion context from ctx with the request's bundle name and version. The targets
    // promotion command then validates or creates the record against the request's targets-mapping
    // SHA-256. Copying the time back into ctx lets later steps that read ctx see the promotion's
    // creation time.
    @NonNull
    private PromotionRecord validatePromotionRecordAndCreateIfMissing(
            @NonNull BundleVersionCreateContext ctx,
            @NonNull BundleOpenTransactionRequest request) {
        PromotionCreateContext promotionCtx = BundleDistributionUtils.getPromotionCreateContext(ctx, request.getReleaseBundleName(), request.getReleaseBundleVersion(), false);
        PromotionRecord promotionRecord = bundleCreateTargetsPromotionCommand.validateTargetsPromotionRecordAndCreateIfMissing(promotionCtx, request.getTargetsMappingSha256());
        ctx.setCreatedMillis(promotionCtx.getCreatedMillis()); // Carry the promotion context's creation time over to the ctx
        return promotionRecord;
    }

    // When the bundle record exists, nothing new is created and only the envelope check and status
    // handling run. When it is absent, the bundle record, artifact records and envelope file are
    // written in that order.
    private void createReleaseBundleIfMissing(
            @NonNull BundleVersionCreateContext ctx,
            @NonNull BundleManifest manifest,
            @NonNull Envelope envelope) {
        bundleRecordService.getBundleRecordOptional(ctx).ifPresentOrElse(
                record -> {
                    EventStatus status = record.getStatus();
                    log.info("Release Bundle {} already exists, status {}", ctx.getNameAndVersion(), status);
                    // Verify envelope matches
                    if (!bundleManifestService.readBundleManifestEnvelope(ctx).equals(envelope)) {
                        throw BundleExceptionFactory.buildConflictException("UNMATCHING_SIGNATURES");
                    }
                    log.info("Release Bundle already exists with status {}", status);
                    // A FAILED bundle is reset to STARTED so the receive can run again. Each
                    // listed status is a conflict. Any status not listed, STARTED among them,
                    // falls to the empty default and the existing bundle is accepted as it is.
                    switch (status) {
                        case FAILED -> {
                            log.info("Updating Release Bundle status to STARTED from status {}, bundle: {}", status, ctx.getNameAndVersion());
                            bundleRecordService.updateBundleRecord(record.getBundleId(), EventStatus.STARTED, AuditSubjectType.CREATION);
                        }
                        case UNVERIFIED, CANCELED, EVIDENCE, DELETED, ABORTED, PARTIAL, SCANNING ->
                                throw BundleExceptionFactory.buildConflictException("Release Bundle already exists with unexpected status " + status);
                        case DELETING, DELETION_FAILED, ROLLING_BACK, ROLLBACK_FAILED, UPDATING ->
                                throw BundleExceptionFactory.buildConflictException("Release Bundle already exists with status " + status);
                        default -> {
                        }
                    }
                },
                () -> {
                    // Create Release Bundle
                    log.info("Creating Release Bundle {}", ctx.getNameAndVersion());
                    // The bundle record takes its creation time from the manifest, not from ctx.
                    // ctx is therefore switched to the manifest's epoch millis only around
                    // createBundleRecord.
                    long createdMillis = BundleDateTimeUtils.getEpochMillis(manifest.getCreated());
                    // The backup must be taken before the overwrite below. Without it, the restore
                    // after the record is written would lose ctx's original time, and later steps
                    // reading ctx would see the manifest's time.
                    long backupCreatedMillis = ctx.getCreatedMillis();
                    ctx.setCreatedMillis(createdMillis);
                    // The origin is APPTRUST_RECEIVED only when the current request is an AppTrust
                    // request; otherwise it is RECEIVED.
                    BundleOrigin origin = ApplicationContextUtils.isAppTrustRequest() ? BundleOrigin.APPTRUST_RECEIVED : BundleOrigin.RECEIVED;
                    // The returned long is the new bundle id, which keys the artifact records
                    // below. The record starts in STARTED and uses the signing key name taken from
                    // the envelope.
                    long bundleRecord = bundleRecordService.createBundleRecord(
                        ctx,
                        EventStatus.STARTED,
                        BundleSignatureUtils.getSigningKeyName(envelope),
                        manifest.getServiceId(),
                        manifest.getCreatedBy(),
                        origin,
                        manifest.getStatement().getPredicate().getSources(),
                        null);
                    ctx.setCreatedMillis(backupCreatedMillis); // Revert back to original millis

                    // Create Release Bundle artifact records
                    bundleArtifactRecordService.createBundleArtifactRecords(bundleRecord, manifest);

                    // Store envelope
                    String manifestPath = BundlePathUtils.buildBundleManifestFilePath(ctx);
                    // The manifest path is checked to be absent before the envelope is stored, so
                    // an existing file at that path is not overwritten.
                    bundlePathValidator.validatePathNonExistence(manifestPath);
                    log.debug("Storing manifest envelope for Release Bundle {}", ctx.getNameAndVersion());
                    bundleEnvelopeService.storeEnvelope(manifestPath, envelope);
                    log.info("Release Bundle {} created with id {}", ctx.getNameAndVersion(), bundleRecord);
                });
    }

    // Both steps share one transaction, so a runtime exception from the promotion step also rolls
    // back the bundle, artifact and envelope records written by the first step.
    @Transactional
    public PromotionRecord createReceivedBundleTx(
            BundleVersionCreateContext ctx,
            BundleOpenTransactionRequest request,
            BundleManifest manifest,
            Envelope requestEnvelope) {
        // Create Release Bundle + Artifacts
        createReleaseBundleIfMissing(ctx, manifest, requestEnvelope);
        // Validate or create the Promotion record
        return validatePromotionRecordAndCreateIfMissing(ctx, request);
    }

    // Not transactional itself; each attempt calls the transactional
    // updatePromotionRecordCreationTimeTx. Example: a STARTED record with createdAt 1000 and a
    // fresh context time of 2000 is updated. If createdAt is already 2000, or the status is
    // anything but STARTED, nothing is written and ctx is left unchanged.
    public void redistributeIfNeeded(
            @NonNull BundleVersionCreateContext ctx,
            @NonNull PromotionRecord promotionRecord,
            @NonNull BundleOpenTransactionRequest request) {
        PromotionCreateContext promotionCtx = BundleDistributionUtils.getPromotionCreateContext(ctx, request.getReleaseBundleName(), request.getReleaseBundleVersion(), false);
        // A STARTED promotion record with a different creation time gets its creation time updated
        if (promotionCtx.getCreatedMillis() != promotionRecord.getCreatedAt() && EventStatus.STARTED.equals(promotionRecord.getStatus())) {
            log.info("Redistributing - Updating promotion record creation time for promotion {}", promotionRecord.getPromotionId());
            // Update the promotion record creation time
            BundleRetryStoreRecordUtils.executeActionWithRetryWithDifferentCreationTime(
                promotionCtx,
                promotionRecord.getStage(),
                () -> {
                    // The helper expects an action that returns a value; the update has no result,
                    // so null is returned.
                    bundlePromotionRecordService.updatePromotionRecordCreationTimeTx(promotionCtx, promotionRecord);
                    return null;
                }
            );
            // This is read after the helper returns. Because the helper receives promotionCtx, ctx
            // ends with whatever creation time promotionCtx holds after the retries.
            ctx.setCreatedMillis(promotionCtx.getCreatedMillis());
        }
    }
}
