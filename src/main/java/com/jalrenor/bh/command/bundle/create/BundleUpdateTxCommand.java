package com.jalrenor.bh.command.bundle.create;

import com.jalrenor.bh.acl.consumer.model.BundleSourceItem;
import com.jalrenor.bh.acl.consumer.model.build.BundleSourceBuild;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.group.BundleGroupedErrors;
import com.jalrenor.bh.command.bundle.collectors.BundleSourceDataCollector;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.dao.record.json.audit.AuditBundleUpdateContext;
import com.jalrenor.bh.metrics.BundleMetricsRegistry;
import com.jalrenor.bh.metrics.backoffice.BundleBackofficeMetricLogger;
import com.jalrenor.bh.model.bundle.BundleArtifact;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;
import com.jalrenor.bh.model.manifest.BundleManifest;
import com.jalrenor.bh.model.manifest.model.predicate.BundlePredicateSource;
import com.jalrenor.bh.model.source.BundleSourceData;
import com.jalrenor.bh.resource.model.request.bundle.InternalUpdateBundleRequest;
import com.jalrenor.bh.service.BundleCopyService;
import com.jalrenor.bh.service.BundleDescriptorService;
import com.jalrenor.bh.service.BundleSysConfigService;
import com.jalrenor.bh.service.dao.BundleArtifactRecordService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.service.manifest.BundleManifestService;
import com.jalrenor.bh.service.webhook.BundleEventPublisherService;
import com.jalrenor.bh.util.BundleLoggingUtils;
import com.jalrenor.bh.util.BundlePathUtils;
import com.jalrenor.bh.validator.BundleSourceValidator;

import java.beans.ConstructorProperties;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.transaction.annotation.Transactional;

/**
 * Runs a draft bundle update and handles its failure. The names in ConstructorProperties map
 * one-to-one, in order, to the constructor parameters that Lombok generates in field declaration
 * order, so reordering or adding fields requires updating that list.
 */
@Slf4j
@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties({"bundleRecordService",
        "bundleEventPublisherService", "bundleCopyService", "bundleArtifactRecordService", "bundleManifestService",
        "bundleSourceDataCollector", "metricLogger", "bundleDescriptorService", "bundleMetricsRegistry",
        "bundleSysConfigService", "bundleSourceValidator"}))
public class BundleUpdateTxCommand {
    private final BundleRecordService bundleRecordService;
    private final BundleEventPublisherService bundleEventPublisherService;
    private final BundleCopyService bundleCopyService;
    private final BundleArtifactRecordService bundleArtifactRecordService;
    private final BundleManifestService bundleManifestService;
    private final BundleSourceDataCollector bundleSourceDataCollector;
    private final BundleBackofficeMetricLogger metricLogger;
    private final BundleDescriptorService bundleDescriptorService;
    private final BundleMetricsRegistry bundleMetricsRegistry;
    private final BundleSysConfigService bundleSysConfigService;
    private final BundleSourceValidator bundleSourceValidator;

    // All record writes below share one transaction. If nothing new survives filtering, the bundle
    // record is still touched with an audit count of zero.
    @Transactional
    public @NonNull Result updateTx(
            @NonNull BundleVersionCreateContext ctx,
            @NonNull InternalUpdateBundleRequest request,
            @NonNull Long bundleId
    ) throws BundleException {
        // The start time is reported only on the path that adds artifacts. The no-op path records
        // no update metric.
        long started = System.nanoTime();

        // Collect new source data from the request
        BundleSourceData sourceDataToAdd = bundleSourceDataCollector.collectBundleSourceData(
                ctx, request.getAddSources(), request.getFilters());

        // Fetch DRAFT bundle manifest
        BundleManifest existingBundleManifest = bundleManifestService.getDraftBundleManifest(ctx);

        // Filter incoming source items to only include new ones and detect collisions
        BundleSourceData filteredSourceDataToAdd = filterExistingSourceData(
                ctx, sourceDataToAdd, existingBundleManifest);

        // If there are new artifacts to add, copy them, build & merge the manifest, and recreate records
        if (!filteredSourceDataToAdd.getSourceItems().isEmpty()) {
            // Copy new source items
            bundleCopyService.copyBundleSourceItems(ctx, filteredSourceDataToAdd.getSourceItems());

            // Build a filtered manifest containing only the newly added items
            BundleManifest filteredBundleManifest = bundleManifestService.buildBundleManifest(
                    ctx, request.getAddSources(), request.getFilters(), request.getOrigin(),
                    filteredSourceDataToAdd);

            // Merge the filtered manifest into the existing one
            BundleManifest mergedManifest = bundleManifestService.mergeManifests(
                    existingBundleManifest, filteredBundleManifest);

            // Delete existing artifact records and recreate from the merged manifest
            bundleArtifactRecordService.deleteAndRecreateBundleArtifactRecords(bundleId, mergedManifest);

            // Update bundle record with merged sources and manifest checksum
            updateDraftBundleRecord(bundleId, mergedManifest, filteredSourceDataToAdd.getSourceItems().size());

            // Save the merged manifest
            bundleManifestService.saveDraftBundleManifest(ctx, mergedManifest);

            // Copy build manifests for newly added source builds
            bundleCopyService.copyBuildManifests(ctx, filteredBundleManifest);

            bundleMetricsRegistry.reportBundleUpdated(started);
        } else {
            // No new artifacts to add -- all items already exist in the bundle
            log.info("No new artifacts to add. All artifacts already exist in bundle {}", ctx.getNameAndVersion());
            // Even when nothing is added, the record is rewritten as DRAFT with an UPDATE audit
            // entry, so the attempt still leaves an audit trail.
            bundleRecordService.updateBundleRecord(
                    bundleId, EventStatus.DRAFT, AuditSubjectType.UPDATE, buildAuditBundleUpdateContext(0));
        }

        // The count covers items after filtering. Items that were dropped because they matched an
        // existing artifact are not counted.
        return new Result(filteredSourceDataToAdd.getSourceItems().size());
    }

    /**
     * Handles a failure of the update transaction. Updates bundle status, publishes failure
     * events, and logs metrics.
     */
    public void handleUpdateTxFailure(
            @NonNull BundleVersionCreateContext ctx,
            @NonNull InternalUpdateBundleRequest request,
            @NonNull Long bundleId,
            @NonNull RuntimeException e
    ) {
        // The same public message goes to the record (async only) and to the failure event.
        String eventMessage = BundleLoggingUtils.getPublicErrorMessage(e);
        // Async callers see the bundle as FAILED with the message stored. Sync callers have the
        // bundle left in DRAFT with no message stored.
        if (ctx.isAsync()) {
            bundleRecordService.updateBundleRecordTx(
                    bundleId, EventStatus.FAILED, AuditSubjectType.UPDATE, eventMessage);
        } else {
            bundleRecordService.updateBundleRecordTx(
                    bundleId, EventStatus.DRAFT, AuditSubjectType.UPDATE, null);
        }

        bundleEventPublisherService.publishBundleFailedEvent(ctx, eventMessage);
        // Failures are logged under the "failed" label with an empty set.
        metricLogger.logCreationMetrics(ctx, request.getAddSources(), bundleId, "failed",
                Set.of(), ctx.isDraft());
    }

    /**
     * Updates the existing DRAFT bundle record with the merged sources and manifest checksum after
     * artifacts are added.
     */
    private void updateDraftBundleRecord(
            @NonNull Long bundleId,
            @NonNull BundleManifest mergedManifest,
            int addedArtifactsCount
    ) {
        // Sources and checksum are taken from the merged manifest, so they cover both the old and
        // the new artifacts.
        List<BundlePredicateSource> sources = mergedManifest.getStatement().getPredicate().getSources();
        String xraySha256 = bundleDescriptorService.calculateBundleXraySha256(mergedManifest);
        AuditBundleUpdateContext auditBundleUpdateContext = buildAuditBundleUpdateContext(
                addedArtifactsCount);
        // The audit count is the number of newly added items, not the merged total.
        bundleRecordService.draftBundleUpdateRecord(bundleId, xraySha256, sources,
                auditBundleUpdateContext);
    }

    /**
     * Builds an audit context object with the number of artifacts added.
     */
    private @NonNull AuditBundleUpdateContext buildAuditBundleUpdateContext(int addedArtifactsCount) {

        return AuditBundleUpdateContext.builder()
                .addedArtifactsCount(addedArtifactsCount)
                .build();
    }

    /**
     * Filters incoming source data against existing bundle artifacts. If an artifact already exists
     * in the existing bundle, checks for a collision by sha256 and by repo path, collecting any
     * errors into a grouped error that is raised once all items were checked. Source builds are
     * kept only if they are referenced by a remaining item.
     */
    private @NonNull BundleSourceData filterExistingSourceData(
            @NonNull BundleVersionCreateContext ctx,
            @NonNull BundleSourceData sourceDataToAdd,
            @NonNull BundleManifest existingBundleManifest
    ) {
        // Build a lookup map: "PACKAGE_TYPE:pathAndName" -> BundleArtifact for fast existence checks
        Map<String, BundleArtifact> existingArtifactsByKey =
                existingBundleManifest.getArtifacts().stream().collect(Collectors.toMap(
                        BundleUpdateTxCommand::buildBundleArtifactKey, Function.identity()));

        BundleGroupedErrors errors = bundleGroupedErrors(ctx);
        // A HashSet collapses items that are equal and does not keep the incoming order.
        Set<BundleSourceItem> newSourceItems = new HashSet<>();
        for (BundleSourceItem sourceItem : sourceDataToAdd.getSourceItems()) {
            String sourceItemKey = buildBundleSourceItemKey(sourceItem);
            BundleArtifact existingArtifact = existingArtifactsByKey.get(sourceItemKey);
            // An item with no matching key is kept without any collision check.
            if (Objects.isNull(existingArtifact)) {
                // Artifact does not exist yet - it's a new source, so keep it
                newSourceItems.add(sourceItem);
                continue;
            }

            // Artifact already exists - check collision by sha256
            String pathAndName = BundlePathUtils.buildBundleSourceItemPath(sourceItem);
            // A checksum mismatch only records an error and does not skip the item. The repo check
            // below still runs, and nothing is raised until every item has been checked.
            BundleSourceValidator.validateNoCollisionByChecksum(pathAndName, existingArtifact.getSha256(),
                    sourceItem.getChecksum(), errors);

            // Check collision by repo path
            if (validateNoCollisionByRepo(ctx, sourceItem, existingArtifact, errors)) {
                newSourceItems.add(sourceItem);
            }
        }

        // Raises all collected collisions at once, capped by the group limit unless fail-fast is
        // on. Nothing is copied or written before this point.
        errors.requireEmpty();

        // Collect source IDs referenced by the surviving (new) items
        Set<Integer> newSourceIds = newSourceItems.stream()
                .flatMap(item -> item.getSourceIds().stream())
                .collect(Collectors.toCollection(HashSet::new));

        // Filter source builds to only those linked to surviving items
        Set<BundleSourceBuild> newSourceBuilds = sourceDataToAdd.getSourceBuilds().stream()
                .filter(build -> newSourceIds.contains(build.getSourceId()))
                .collect(Collectors.toCollection(HashSet::new));

        // Builds are kept only if their sourceId belongs to a surviving item. For example,
        // surviving sourceIds {1, 2} and builds with sourceIds 1 and 3 leave only build 1.
        return BundleSourceData.builder()
                .sourceItems(newSourceItems)
                .sourceBuilds(newSourceBuilds)
                .singleSource(sourceDataToAdd.isSingleSource())
                .build();
    }

    /**
     * Validates no conflict by repo path between an incoming source item and an existing bundle
     * artifact, delegating to the source validator. Returns whether the item should be added.
     */
    private boolean validateNoCollisionByRepo(
            @NonNull BundleVersionCreateContext ctx,
            @NonNull BundleSourceItem newSourceItem,
            @NonNull BundleArtifact existingArtifact,
            @NonNull BundleGroupedErrors errors
    ) {
        // Build the full repo path of the existing artifact using the artifact's package type
        String pathAndName = BundlePathUtils.buildBundleSourceItemPath(newSourceItem);
        // The keys matched, so the existing artifact's package type agrees with the item's. The
        // new item's path is used to rebuild the existing artifact's location.
        String relativePath = BundlePathUtils.buildBundleArtifactPath(ctx,
                existingArtifact.getPackageType(), pathAndName);
        // For example, repository key "bundles" and relative path "dir/file.bin" give
        // "bundles/dir/file.bin".
        String repoPath = ctx.getRepositoryKey() + "/" + relativePath;

        String repoPathNew = newSourceItem.getRepoPath();
        String sourceRepoKey = existingArtifact.getSourceRepoKey();
        String sourceRepoKeyNew = newSourceItem.getSourceRepositoryKey();
        // A true result keeps the item even though its key already exists. A false result drops
        // it.
        return bundleSourceValidator.validateNoCollisionByRepo(ctx, repoPath, repoPathNew,
                sourceRepoKey, sourceRepoKeyNew, errors);
    }

    /**
     * Creates a BundleGroupedErrors instance with limits from system config and context.
     */
    private @NonNull BundleGroupedErrors bundleGroupedErrors(
            @NonNull BundleVersionCreateContext ctx) {
        int errorsLimit = bundleSysConfigService.getLifecycleErrorsGroupLimit();
        // The fail-fast flag from the context decides how the grouped errors behave once an error
        // is added.
        return new BundleGroupedErrors(errorsLimit, ctx.isFailFast());
    }

    // Key builder for BundleArtifact -- uses package type + path
    private static @NonNull String buildBundleArtifactKey(@NonNull BundleArtifact artifact) {
        // Must produce the same text as buildBundleSourceItemKey for a matching artifact, or an
        // existing artifact is treated as new. Keys must also be unique among existing artifacts,
        // because Collectors.toMap throws IllegalStateException on a duplicate key.
        return artifact.getPackageType() + ":" + artifact.getPathAndName();
    }

    // Key builder for BundleSourceItem -- uses package type + path
    private static @NonNull String buildBundleSourceItemKey(@NonNull BundleSourceItem sourceItem) {
        // For example, package type "GENERIC" and path "dir/file.bin" give "GENERIC:dir/file.bin".
        return sourceItem.getPackageType() + ":" + BundlePathUtils.buildBundleSourceItemPath(
                sourceItem);
    }

    /**
     * Result of the update transaction.
     */
    public record Result(int addedArtifactsCount) {
    }
}
