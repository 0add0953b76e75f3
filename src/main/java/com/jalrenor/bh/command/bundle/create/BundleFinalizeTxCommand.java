/*
 * Performs the database and notification work of finalizing a draft bundle. finalizeTx publishes a
 * started event, clears the record's draft flag, rewrites the draft manifest as a non-draft signed
 * manifest and deletes the draft copy. It then associates the signing key with the bundle name and
 * repository and hands the non-draft manifest to finalizeBundle. finalizeBundle computes the Xray
 * SHA-256, stores it with the manifest sources, attaches the bundle to source builds and build
 * hints, publishes a completed event and reports metrics. handleFinalizeTxFailure is the separate
 * failure path: it marks the record FAILED, publishes a failed event and logs failure metrics.
 */
package com.jalrenor.bh.command.bundle.create;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.metrics.BundleMetricsRegistry;
import com.jalrenor.bh.metrics.backoffice.BundleBackofficeMetricLogger;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;
import com.jalrenor.bh.model.manifest.BundleManifest;
import com.jalrenor.bh.model.manifest.model.InTotoStatement;
import com.jalrenor.bh.model.manifest.model.predicate.BundlePredicate;
import com.jalrenor.bh.model.manifest.model.predicate.BundlePredicateSource;
import com.jalrenor.bh.service.BundleBuildService;
import com.jalrenor.bh.service.BundleConfigService;
import com.jalrenor.bh.service.BundleDescriptorService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.service.manifest.BundleManifestService;
import com.jalrenor.bh.service.webhook.BundleEventPublisherService;
import com.jalrenor.bh.util.BundleLoggingUtils;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.transaction.annotation.Transactional;

@Slf4j
@AllArgsConstructor(onConstructor_ = @ConstructorProperties({"bundleEventPublisherService", "bundleManifestService",
        "bundleRecordService", "bundleConfigService", "bundleDescriptorService", "bundleBuildService", "metricLogger",
        "bundleMetricsRegistry"}))
public class BundleFinalizeTxCommand {

    private final BundleEventPublisherService bundleEventPublisherService;
    private final BundleManifestService bundleManifestService;
    private final BundleRecordService bundleRecordService;
    private final BundleConfigService bundleConfigService;
    private final BundleDescriptorService bundleDescriptorService;
    private final BundleBuildService bundleBuildService;
    private final BundleBackofficeMetricLogger metricLogger;
    private final BundleMetricsRegistry bundleMetricsRegistry;

    // When invoked through a Spring transactional proxy, the record, manifest and signing-key
    // updates made here commit or roll back as one unit.
    @Transactional
    public void finalizeTx(@NonNull BundleVersionCreateContext ctx, @NonNull Long bundleId) throws BundleException {
        // System.nanoTime is monotonic, not wall-clock time. It is used only as the start
        // reference handed to reportBundleCreated.
        long started = System.nanoTime();
        String repoKey = ctx.getRepositoryKey();
        String bundleName = ctx.getReleaseBundleName();

        // Publish bundle started event
        bundleEventPublisherService.publishBundleStartedEvent(ctx);

        // Update stored bundle record with isDraft = false
        bundleRecordService.updateBundleRecordDraftState(bundleId, false);

        // Retrieve the draft manifest data
        // Transform manifest data from draft state to non-draft state
        BundleManifest bundleManifest = bundleManifestService.getDraftBundleManifest(ctx);
        // The draft flag is cleared before saving, so both the signed manifest and the Xray hash
        // computed from it later reflect the non-draft state.
        bundleManifest = toNonDraftManifest(bundleManifest);

        // Save modified manifest data as signed (non-draft) bundle manifest
        bundleManifestService.saveSignedBundleManifest(ctx, bundleManifest);

        // Delete draft manifest data
        bundleManifestService.deleteDraftBundleManifest(ctx);

        // Update associated signing key for bundle name and repository
        bundleConfigService.updateAssociatedSigningKey(ctx.getSigningKeyName(), bundleName, repoKey);

        // Finalize the bundle - compute Xray hash, attach builds, notify systems
        finalizeBundle(ctx, bundleId, bundleManifest, started);
    }

    // The public message is computed once from the exception and reused for both the FAILED record
    // update and the failed event.
    public void handleFinalizeTxFailure(@NonNull BundleVersionCreateContext ctx, @NonNull Long bundleId,
                                        @NonNull RuntimeException e) {
        String eventMessage = BundleLoggingUtils.getPublicErrorMessage(e);

        // Update record to failed status
        bundleRecordService.updateBundleRecordTx(bundleId, EventStatus.FAILED,
                AuditSubjectType.FINALIZATION, eventMessage);

        bundleEventPublisherService.publishBundleFailedEvent(ctx, eventMessage);
        // Uses the overload with empty collections and a "failed" outcome, because no manifest is
        // at hand on this path; ctx.isDraft() is reported as the context holds it.
        metricLogger.logCreationMetrics(ctx, List.of(), bundleId,
                "failed", Set.of(), ctx.isDraft());
    }

    // Runs inside finalizeTx after the signed manifest is saved, so the hash and sources come from
    // the non-draft manifest. createdTimestamp is the nanoTime captured when finalizeTx began.
    private void finalizeBundle(@NonNull BundleVersionCreateContext ctx, @NonNull Long bundleId,
                                @NonNull BundleManifest bundleManifest, long createdTimestamp) {
        // Calculate Xray SHA-256
        String xraySha256 = bundleDescriptorService.calculateBundleXraySha256(bundleManifest);

        // Extract bundle sources for record
        List<BundlePredicateSource> manifestSources = bundleManifest.getStatement().getPredicate().getSources();

        // Update bundle record with xray sha256 and manifest sources
        bundleRecordService.finalizeBundleRecord(bundleId, xraySha256, manifestSources);

        // Attach to source builds
        bundleBuildService.attachBundleToSourceBuilds(ctx, bundleManifest);

        // Set bundle to build hints
        bundleBuildService.updateBundleToBuildHints(ctx, bundleManifest);

        // Publish completion event
        bundleEventPublisherService.publishBundleCompletedEvent(ctx);

        // Report bundle creation metrics
        bundleMetricsRegistry.reportBundleCreated(createdTimestamp, ctx, bundleManifest, null);
        // Success metrics receive the full manifest, unlike the empty collections on the failure
        // path.
        metricLogger.logCreationMetrics(ctx, bundleManifest, bundleId, "success", ctx.isDraft());
    }

    @NonNull
    private BundleManifest toNonDraftManifest(@NonNull BundleManifest bundleManifest) {
        // Builds a new predicate copy that changes only the draft flag, so the manifest passed in
        // is not altered and every other predicate field carries over.
        BundlePredicate bundlePredicate = bundleManifest.getStatement().getPredicate()
                .toBuilder().draft(false).build();
        // The statement is rebuilt around the new predicate and wrapped in a fresh BundleManifest.
        InTotoStatement<BundlePredicate> inTotoStatement = bundleManifest.getStatement().toBuilder().
                predicate(bundlePredicate).build();
        return new BundleManifest(inTotoStatement);
    }
}
