/*
 * Handles a webhook callback for a bundle version inside one Spring transaction. It resolves the
 * repository, checks read and write permission, and confirms that the callback's subscription is
 * one of the descriptor's checked webhooks. It then records a callback descriptor with the
 * bundle's associated signing key and recomputes the bundle status from those webhooks. Finally it
 * stores any non-blank message, writes the status only when it changed, and publishes a completed
 * event when the status is COMPLETED.
 */
package com.jalrenor.bh.command.bundle;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.dao.record.BundleRecord;
import com.jalrenor.bh.model.bundle.BundleDescriptor;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;
import com.jalrenor.bh.model.enums.type.BundleCallbackType;
import com.jalrenor.bh.resource.model.request.callback.CallbackRequest;
import com.jalrenor.bh.service.BundleCallbackService;
import com.jalrenor.bh.service.BundleConfigService;
import com.jalrenor.bh.service.BundleDescriptorService;
import com.jalrenor.bh.service.BundleRepositoryService;
import com.jalrenor.bh.service.dao.BundleMessageRecordService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.service.jfevent.BundleJfEventPublisherService;
import com.jalrenor.bh.util.BundlePathUtils;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidator;

import java.time.Instant;
import java.util.Optional;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.transaction.annotation.Transactional;

/**
 * Process of Bundle callback command implementation.
 */
@RequiredArgsConstructor
public class BundleProcessCallbackCommand {

    private final BundleConfigService bundleConfigService;
    private final BundleRecordService bundleRecordService;
    private final BundleCallbackService bundleCallbackService;
    private final BundleRepositoryService bundleRepositoryService;
    private final BundleDescriptorService bundleDescriptorService;
    private final BundleMessageRecordService bundleMessageRecordService;
    private final BundleJfEventPublisherService bundleJfEventPublisherService;
    private final BundlePermissionValidator bundlePermissionValidator;

    @Transactional
    public void process(@NonNull BundleVersionBaseContext ctx, @NonNull CallbackRequest request,
                        @NonNull BundleCallbackType type) throws BundleException {
        // Resolve the bundle repository key
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);
        // This runs after resolution because the permission checks and later lookups read the
        // repository key set on ctx. Both read and write permission are required.
        bundlePermissionValidator.validateBundleReadPermitted(ctx);
        bundlePermissionValidator.validateBundleWritePermitted(ctx);
        BundleDescriptor bundleDesc = bundleDescriptorService.readBundleDescriptor(ctx);
        validateCallbackSubscription(request, bundleDesc);

        // orElseThrow with no argument throws NoSuchElementException when no signing key is
        // associated with the bundle name and repository.
        String signingKeyName = bundleConfigService.getAssociatedSigningKey(ctx.getReleaseBundleName(), ctx.getRepositoryKey()).orElseThrow();
        String extensionName = BundlePathUtils.buildCallbackBundleExtensionName(request.getSubscription(), type);
        bundleCallbackService.createCallbackDescriptor(ctx, request, signingKeyName, extensionName, type);

        // The status is computed from the descriptor's checked webhooks after this callback's
        // descriptor has been written.
        EventStatus status = bundleCallbackService.determineBundleStatus(ctx, bundleDesc.getCheckedWebhooks());
        BundleRecord bundleRecord = bundleRecordService.getBundleRecord(ctx);
        long bundleId = bundleRecord.getBundleId();

        // A null or blank message, such as "  ", stores nothing. Any other message is saved with
        // the current time in epoch milliseconds.
        Optional.ofNullable(request.getMessage()).filter(StringUtils::isNotBlank).ifPresent(message ->
                bundleMessageRecordService.createWebhookMessage(bundleId, request.getSubscription(), message, Instant.now().toEpochMilli()));

        // Writing only on change skips an update when the callback leaves the status as it was.
        if (status != bundleRecord.getStatus()) {
            bundleRecordService.updateBundleRecord(bundleId, status, AuditSubjectType.CREATION);
        }
        // The event is published whenever the computed status is COMPLETED, even when the record
        // was already COMPLETED. createdAt is copied onto ctx first so the event carries it.
        if (status == EventStatus.COMPLETED) {
            ctx.setCreatedMillis(bundleRecord.getCreatedAt());
            bundleJfEventPublisherService.publishBundleCompletedEvent(ctx);
        }
    }

    /**
     * This is an exact membership check. A subscription missing from the descriptor's checked
     * webhooks is rejected as a bad request whose message names it.
     */
    private void validateCallbackSubscription(@NonNull CallbackRequest request, @NonNull BundleDescriptor bundleDesc) throws BundleException {
        String subscription = request.getSubscription();
        if (!bundleDesc.getCheckedWebhooks().contains(subscription)) {
            throw BundleExceptionFactory.buildBadRequestException("Invalid webhook subscription: %s", subscription);
        }
    }
}
