/*
 * Stores, reads and evaluates callback descriptors kept as signed extensions through the injected
 * BundleExtensionService. createCallbackDescriptor turns a callback request and the context's
 * creation time into a descriptor and saves it with a signature, and readCallbackDescriptor reads
 * one back. Both status methods list extension files by a callback name prefix, fail on any
 * rejection file, and otherwise compare the file count with the number of checked webhooks.
 */
package com.jalrenor.bh.service;

import com.jalrenor.bh.acl.consumer.model.BundleArtifact;
import com.jalrenor.bh.context.BundleExtensionContext;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.context.request.extension.BundleExtensionCreateContext;
import com.jalrenor.bh.context.request.promotion.PromotionBaseContext;
import com.jalrenor.bh.model.callback.BundleCallbackDescriptor;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.type.BundleCallbackType;
import com.jalrenor.bh.resource.model.request.callback.CallbackRequest;

import java.beans.ConstructorProperties;
import java.util.List;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.NonNull;

@AllArgsConstructor(onConstructor = @__(@ConstructorProperties("bundleExtensionService")))
public class BundleCallbackService {
    // Evaluates to "-rejection.evd", because the enum constant name REJECTION is lowercased; a
    // file name ending with it marks a rejection.
    private static final String REJECTION_FILENAME_SUFFIX = "-" + BundleCallbackType.REJECTION.name().toLowerCase() + ".evd";
    private final BundleExtensionService bundleExtensionService;

    @NonNull
    public BundleCallbackDescriptor readCallbackDescriptor(@NonNull BundleExtensionContext ctx) {
        return bundleExtensionService.readExtensionPayload(ctx, BundleCallbackDescriptor.class);
    }

    public void createCallbackDescriptor(
            @NonNull BundleVersionBaseContext ctx,
            @NonNull CallbackRequest request,
            @NonNull String signingKeyName,
            @NonNull String extensionName,
            @NonNull BundleCallbackType type
    ) {
        String message = request.getMessage();
        String subscription = request.getSubscription();
        // Both the formatted time and the raw millis come from the context, so the descriptor
        // carries the same creation instant in two forms.
        String created = ctx.formatCreatedDateTime();
        long createdMillis = ctx.getCreatedMillis();
        BundleCallbackDescriptor desc = buildCallbackDescriptor(type, subscription, created, createdMillis, message);
        // The extension name and signing key come from the caller; createExtensionWithSignature
        // then stores the descriptor under that extension.
        BundleExtensionCreateContext ctxExt = ctx.toBundleExtensionCreateContext(extensionName, signingKeyName);
        bundleExtensionService.createExtensionWithSignature(ctxExt, desc);
    }

    // Waiting for callbacks is STARTED, a rejection is FAILED
    @NonNull
    public EventStatus determineBundleStatus(
            @NonNull BundleVersionBaseContext ctx,
            @NonNull List<String> checkedWebhooks
    ) {
        List<BundleArtifact> filesInfos = bundleExtensionService.getExtensionFileInfos(ctx, "callback-release-bundle-");
        // A single rejection file fails the bundle, however many other callbacks have arrived.
        if (filesInfos.stream().anyMatch(fileInfo -> fileInfo.getName().endsWith(REJECTION_FILENAME_SUFFIX))) {
            return EventStatus.FAILED;
        }

        // With no rejection, equal counts give COMPLETED and any difference gives STARTED: 3
        // checked webhooks and 2 files give STARTED, while 3 and 3 give COMPLETED.
        return checkedWebhooks.size() == filesInfos.size() ? EventStatus.COMPLETED : EventStatus.STARTED;
    }

    @NonNull
    public EventStatus determinePromotionStatus(
            @NonNull PromotionBaseContext ctx,
            @NonNull List<String> checkedWebhooks
    ) {
        // Unlike the bundle prefix, this one appends the promotion's createdMillis, so a
        // createdMillis of 42 gives "callback-promotion-42".
        String prefix = "callback-promotion-" + ctx.getCreatedMillis();
        List<BundleArtifact> filesInfos = bundleExtensionService.getExtensionFileInfos(ctx, prefix);
        if (filesInfos.stream().anyMatch(fileInfo -> fileInfo.getName().endsWith(REJECTION_FILENAME_SUFFIX))) {
            return EventStatus.FAILED;
        }

        return checkedWebhooks.size() == filesInfos.size() ? EventStatus.COMPLETED : EventStatus.STARTED;
    }

    @NonNull
    private BundleCallbackDescriptor buildCallbackDescriptor(
            @NonNull BundleCallbackType type,
            @NonNull String subscription,
            @NonNull String created,
            @NonNull Long createdMillis,
            @Nullable String message
    ) {
        return BundleCallbackDescriptor.builder()
                .subscription(subscription)
                .createdMillis(createdMillis)
                .created(created)
                .message(message)
                .type(type)
                .build();
    }
}
