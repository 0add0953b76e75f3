/*
 * Stores and reads a message descriptor as a signed bundle extension, leaving persistence and
 * signing to BundleExtensionService. createMessageDescriptor takes the creation time from the
 * version context in two forms, a formatted date-time string and epoch millis, and builds the
 * descriptor from them. It then turns the context into an extension-create context keyed by the
 * extension name and signing key, and passes both to the extension service. readMessageDescriptor
 * does the reverse: it deserializes an existing extension's payload into the same descriptor type.
 */
package com.jalrenor.bh.service;

import com.jalrenor.bh.context.BundleExtensionContext;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.context.request.extension.BundleExtensionCreateContext;
import com.jalrenor.bh.model.message.BundleMessageDescriptor;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class BundleMessageService {

    private final BundleExtensionService bundleExtensionService;

    @NonNull
    public BundleMessageDescriptor readMessageDescriptor(@NonNull BundleExtensionContext ctx) {
        return bundleExtensionService.readExtensionPayload(ctx, BundleMessageDescriptor.class);
    }

    public void createMessageDescriptor(
            @NonNull BundleVersionBaseContext ctx,
            @NonNull String message,
            @NonNull String signingKeyName,
            @NonNull String extensionName
    ) {
        String created = ctx.formatCreatedDateTime();
        // Both time values come from the same context, so the descriptor's string and millis
        // describe one instant.
        long createdMillis = ctx.getCreatedMillis();

        BundleMessageDescriptor desc = buildMessageDescriptor(message, created, createdMillis);
        BundleExtensionCreateContext ctxExt = ctx.toBundleExtensionCreateContext(extensionName, signingKeyName);

        bundleExtensionService.createExtensionWithSignature(ctxExt, desc);
    }

    @NonNull
    private BundleMessageDescriptor buildMessageDescriptor(
            @NonNull String message,
            @NonNull String created,
            @NonNull Long createdMillis
    ) {
        return BundleMessageDescriptor.builder()
                .createdMillis(createdMillis)
                .created(created)
                .message(message)
                .build();
    }
}
