/*
 * Handles a webhook callback for a release bundle promotion. After permission and path checks, it
 * accepts the callback only from a webhook listed in the promotion descriptor. It then records a
 * signed callback descriptor and any non-blank message, and asks the callback service for the
 * overall promotion status. A COMPLETED status starts the promotion asynchronously, while a FAILED
 * status is written to the promotion record only when the record is not already FAILED. Everything
 * runs inside one transaction.
 */
package com.jalrenor.bh.command.promotion;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.command.promotion.base.BundleExecutePromotionAsyncCommand;
import com.jalrenor.bh.context.request.promotion.PromotionBaseContext;
import com.jalrenor.bh.dao.record.PromotionRecord;
import com.jalrenor.bh.model.bundle.BundleDescriptor;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.type.BundleCallbackType;
import com.jalrenor.bh.model.promotion.BundlePromotionDescriptor;
import com.jalrenor.bh.resource.model.request.callback.CallbackRequest;
import com.jalrenor.bh.service.BundleCallbackService;
import com.jalrenor.bh.service.BundleConfigService;
import com.jalrenor.bh.service.BundleDescriptorService;
import com.jalrenor.bh.service.BundlePromotionService;
import com.jalrenor.bh.service.BundleRepositoryService;
import com.jalrenor.bh.service.dao.BundleMessageRecordService;
import com.jalrenor.bh.service.dao.BundlePromotionRecordService;
import com.jalrenor.bh.util.BundlePathUtils;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.validator.BundlePathValidator;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidator;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.transaction.annotation.Transactional;

@AllArgsConstructor
public class BundleProcessPromotionCallbackCommand {

    private final BundleExecutePromotionAsyncCommand bundleExecutePromotionAsyncCommand;
    private final BundleConfigService bundleConfigService;
    private final BundleCallbackService bundleCallbackService;
    private final BundlePromotionService bundlePromotionService;
    private final BundleRepositoryService bundleRepositoryService;
    private final BundleDescriptorService bundleDescriptorService;
    private final BundleMessageRecordService bundleMessageRecordService;
    private final BundlePromotionRecordService bundlePromotionRecordService;

    private final BundlePermissionValidator bundlePermissionValidator;
    private final BundlePathValidator bundlePathValidator;

    /**
     * Process Promotion Callback
     *
     * @param ctx     context
     * @param request request
     * @param type    callback type
     * @throws BundleException on errors processing the operation
     */
    @Transactional
    public void process(@NonNull PromotionBaseContext ctx, @NonNull CallbackRequest request, @NonNull BundleCallbackType type) throws BundleException {
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);
        bundlePermissionValidator.validateBundleReadPermitted(ctx);
        bundlePermissionValidator.validateBundleDistributePermitted(ctx);
        // The bundle version path must exist before any promotion data is read or written.
        bundlePathValidator.validatePathExistence(BundlePathUtils.buildBundleVersionPath(ctx));

        // Read the promotion descriptor to validate the callback subscription
        BundlePromotionDescriptor promotionDesc = bundlePromotionService.getPromotionDescriptor(ctx);
        // An unknown subscription is rejected here, before anything is written, so a webhook the
        // promotion does not list creates no descriptor or message.
        validateCallbackSubscription(request, promotionDesc);

        Long createdAt = ctx.getCreatedMillis();
        // When no signing key is associated with the bundle name and repository, the no-argument
        // orElseThrow raises NoSuchElementException rather than a BundleException.
        String signingKeyName = bundleConfigService.getAssociatedSigningKey(ctx.getReleaseBundleName(), ctx.getRepositoryKey()).orElseThrow();
        String extensionName = BundlePathUtils.buildCallbackPromotionExtensionName(createdAt, request.getSubscription(), type);
        bundleCallbackService.createCallbackDescriptor(ctx, request, signingKeyName, extensionName, type);

        PromotionRecord promotionRecord = bundlePromotionRecordService.getPromotionRecord(ctx);
        long promotionId = promotionRecord.getPromotionId();

        // A message is stored only when it is present and not blank; for example null or "   " is
        // skipped, while "deploy ok" is saved under the promotion id and subscription with the
        // context creation time.
        Optional.ofNullable(request.getMessage())
                .filter(StringUtils::isNotBlank)
                .ifPresent(message -> bundleMessageRecordService.createWebhookMessage(promotionId, request.getSubscription(), message, createdAt));
        List<String> checkedWebhooks = promotionDesc.getCheckedWebhooks();
        // The status is computed from the whole list of checked webhooks rather than from this
        // callback alone.
        EventStatus status = bundleCallbackService.determinePromotionStatus(ctx, checkedWebhooks);
        // On COMPLETED the bundle descriptor is read and the promotion is executed asynchronously
        // with the id taken from the promotion record.
        if (status == EventStatus.COMPLETED) {
            BundleDescriptor bundleDesc = bundleDescriptorService.readBundleDescriptor(ctx);
            bundleExecutePromotionAsyncCommand.executeAsync(ctx, bundleDesc, promotionDesc, promotionId);
        }
        // FAILED is written only if the record is not already FAILED, and the record's type is
        // kept; any other status leaves the record unchanged.
        if (status == EventStatus.FAILED && promotionRecord.getStatus() != EventStatus.FAILED) {
            bundlePromotionRecordService.updatePromotionStatus(promotionId, status, promotionRecord.getType());
        }
    }

    private void validateCallbackSubscription(@NonNull CallbackRequest request, @NonNull BundlePromotionDescriptor promotionDesc) throws BundleException {
        String subscription = request.getSubscription();
        // Membership is an exact, case-sensitive string match against the descriptor's checked
        // webhooks.
        if (!promotionDesc.getCheckedWebhooks().contains(subscription)) {
            throw BundleExceptionFactory.buildBadRequestException("Invalid webhook subscription: %s", subscription);
        }
    }
}
