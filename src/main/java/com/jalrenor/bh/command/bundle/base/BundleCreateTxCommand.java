package com.jalrenor.bh.command.bundle.base;

import com.jalrenor.bh.acl.consumer.model.BundleItemProperty;
import com.jalrenor.bh.acl.consumer.model.BundleSourceItem;
import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.metrics.BundleMetricsRegistry;
import com.jalrenor.bh.model.bundle.BundleDescriptor;
import com.jalrenor.bh.model.enums.status.BundleStatus;
import com.jalrenor.bh.resource.model.request.bundle.CreateBundleRequest;
import com.jalrenor.bh.service.BundleConfigService;
import com.jalrenor.bh.service.BundleCopyService;
import com.jalrenor.bh.service.BundleDescriptorService;
import com.jalrenor.bh.service.BundleEvidenceService;
import com.jalrenor.bh.service.BundleGatherArtifactsService;
import com.jalrenor.bh.service.BundlePropertiesService;
import com.jalrenor.bh.service.dao.BundleMessageRecordService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.service.jfevent.BundleJfEventPublisherService;
import com.jalrenor.bh.util.BundleLoggingUtils;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.transaction.annotation.Transactional;

/**
 * Command for transactional creation of Release Bundles.
 */
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties({
        "bundleCopyService", "bundleRecordService", "bundleConfigService", "bundleEvidenceService",
        "bundleDescriptorService", "bundleMessageRecordService", "bundlePropertiesService",
        "bundleJfEventPublisherService", "bundleMetricsRegistry", "bundleGatherArtifactsService"}))
public class BundleCreateTxCommand {
    BundleCopyService bundleCopyService;
    // Success statuses use updateBundleRecord inside this method's transaction, while FAILED goes
    // through updateBundleRecordTx. Because the catch rethrows a RuntimeException, default
    // @Transactional rules roll back this method's transaction.
    BundleRecordService bundleRecordService;
    BundleConfigService bundleConfigService;
    BundleEvidenceService bundleEvidenceService;
    // The descriptor's checked webhooks set the final status: any entry gives PENDING, and an
    // empty list gives COMPLETED. The list must not be null.
    BundleDescriptorService bundleDescriptorService;
    // Failure messages are stamped with the context's creation time, read before the try, not with
    // the time of failure.
    BundleMessageRecordService bundleMessageRecordService;
    // This service has two roles: property lookup for source items whose own list is empty, and
    // createProperties after the descriptor is built. Lookup results are keyed by repo path with
    // Collectors.toMap, so two distinct items sharing a repo path throw IllegalStateException and
    // fail the creation.
    BundlePropertiesService bundlePropertiesService;
    // Started is published before any item is collected. Pending or completed follows the status
    // update, and failed is published from the catch block with the public error message.
    BundleJfEventPublisherService bundleJfEventPublisherService;
    // Metrics are reported only when every step succeeded. Started comes from System.nanoTime at
    // entry, so the duration includes collection and copying.
    BundleMetricsRegistry bundleMetricsRegistry;
    // Docker layers are added to the collector's set unless the request skips manifest resolution,
    // so collectors must return a mutable set. Layers equal to existing items are not added twice.
    BundleGatherArtifactsService bundleGatherArtifactsService;

    /**
     * Create Release Bundle transactionally:
     * <pre>
     *      1. Publish Bundle started notification.
     *      2. Collect Source Items, including Docker layers unless skipped.
     *      3. Get properties for each source item.
     *      4. Copy Bundle Source Items.
     *      5. Build and Create Bundle Descriptor.
     *      6. Create properties.
     *      7. Create Bundle Evidence file.
     *      8. Update associated Signing Key
     *      9. Set Bundle status to either COMPLETED or PENDING and publish the corresponding notification.
     *      10. Report metrics.
     *      11. Catch RuntimeException and set Bundle status to FAILED.
     *      12. Rethrow RuntimeException.
     * </pre>
     *
     * @param ctx       Bundle Version Create Context.
     * @param request   Create Bundle request.
     * @param collector Source collector.
     * @param baseUrl   Artifactory base URL.
     * @param bundleId  Bundle ID.
     * @throws BundleException Authentication / Validation / Conflict / General errors.
     */
    @Transactional
    public void createTx(@NonNull BundleVersionCreateContext ctx, @NonNull CreateBundleRequest<?> request,
                         @NonNull BundleSourceItemsCollector collector, @NonNull String baseUrl,
                         @NonNull Long bundleId) throws BundleException {
        // Start nano time
        long started = System.nanoTime();

        // Get created millis, repository key and Bundle name
        long createdAt = ctx.getCreatedMillis();
        // Used only for the signing key association, which runs after the descriptor and evidence
        // exist; a failure there still marks the bundle FAILED.
        String repoKey = ctx.getRepositoryKey();
        String bundleName = ctx.getReleaseBundleName();

        // Try to create new Bundle
        try {
            // Publish Bundle started notification
            bundleJfEventPublisherService.publishBundleStartedEvent(ctx);

            // Collect Bundle Source items
            Set<BundleSourceItem> sourceItems = collector.collectBundleSourceItems();

            // Resolve Docker layers
            if (!request.isSkipDockerManifestResolution()) {
                // Resolve Docker layers
                Set<BundleSourceItem> dockerLayers = bundleGatherArtifactsService.collectDockerLayers(sourceItems);
                // Add all Docker layers to source items
                sourceItems.addAll(dockerLayers);
            }

            // Collect source items properties
            Map<String, List<BundleItemProperty>> sourceProperties = collectSourceProperties(sourceItems);

            // Copy Bundle Source Items
            bundleCopyService.copyBundleSourceItems(ctx, sourceItems);

            // Build Bundle Descriptor
            BundleDescriptor bundleDesc = bundleDescriptorService.createBundleDescriptor(ctx, request, sourceItems, sourceProperties);

            // Create properties
            bundlePropertiesService.createProperties(ctx, request);

            // Create Bundle Evidence
            bundleEvidenceService.createBundleEvidence(ctx, bundleDesc);

            // Update associate Signing Key
            bundleConfigService.updateAssociatedSigningKey(ctx.getSigningKeyName(), bundleName, repoKey);

            // Checked webhooks
            List<String> checkedWebhooks = bundleDesc.getCheckedWebhooks();

            // If any webhooks are indicated, set status to PENDING and publish PENDING notification, else set to COMPLETED and publish COMPLETED notification
            if (!checkedWebhooks.isEmpty()) {
                // Set Bundle status to PENDING
                bundleRecordService.updateBundleRecord(bundleId, BundleStatus.PENDING);
                // Publish Bundle pending notification
                bundleJfEventPublisherService.publishBundlePendingEvent(ctx, baseUrl);
            } else {
                // Set Bundle status to COMPLETED
                bundleRecordService.updateBundleRecord(bundleId, BundleStatus.COMPLETED);
                // Publish Bundle completed notification
                bundleJfEventPublisherService.publishBundleCompletedEvent(ctx);
            }

            // Report metrics
            bundleMetricsRegistry.reportBundleCreated(started, ctx, request, bundleDesc);
        } catch (RuntimeException e) {
            // Get failed exception message
            String message = BundleLoggingUtils.getPublicErrorMessage(e);
            // Set Bundle status to FAILED
            bundleRecordService.updateBundleRecordTx(bundleId, BundleStatus.FAILED);
            // Create failed Bundle Message record
            bundleMessageRecordService.createMessageTx(bundleId, message, createdAt);
            // Publish Bundle failed notification
            bundleJfEventPublisherService.publishBundleFailedEvent(ctx, message);
            // Rethrow to the caller
            throw e;
        }
    }

    /**
     * Collect source items properties.
     *
     * @param sourceItems Source items.
     * @return Map of source items properties.
     */
    @NonNull
    private Map<String, List<BundleItemProperty>> collectSourceProperties(@NonNull Set<BundleSourceItem> sourceItems) {
        // Collect source items properties
        return sourceItems.stream()
                .collect(Collectors.toMap(
                        // Key: repoPath
                        BundleSourceItem::getRepoPath,
                        // Value:
                        sourceItem -> sourceItem.getProperties().isEmpty() ?
                                // 1. Get from properties service
                                bundlePropertiesService.getItemProperties(sourceItem.getRepoPath()) :
                                // 2. Get from source item
                                sourceItem.getProperties()
                ));
    }
}
