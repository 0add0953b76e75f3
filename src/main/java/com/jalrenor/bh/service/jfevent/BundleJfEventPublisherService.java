/*
 * Turns bundle-version and promotion lifecycle steps into events and hands them to
 * BundleJfEventService.processAsync. Each publish method builds its payload from the request
 * context: repository key, bundle name, version, formatted creation time and the current username.
 * It then adds the fields for that step, namely approval and rejection URLs for pending events or
 * an optional message for failures. Finally it passes a lambda that wraps the payload in the event
 * of the matching sub-type. The payload is built before the hand-off, and only the event wrapping
 * runs inside the lambda. Deletion uses BundleJfEventInternal rather than BundleJfEvent.
 */
package com.jalrenor.bh.service.jfevent;

import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.context.request.bundle.BundleVersionDeleteContext;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.context.request.promotion.PromotionBaseContext;
import com.jalrenor.bh.service.jfevent.event.BundleJfEvent;
import com.jalrenor.bh.service.jfevent.event.BundleJfEventInternal;
import com.jalrenor.bh.service.jfevent.event.PromotionJfEvent;
import com.jalrenor.bh.service.jfevent.model.BundlePayload;
import com.jalrenor.bh.service.jfevent.model.PromotionPayload;
import com.jalrenor.bh.util.BundleAuthUtils;

import jakarta.annotation.Nullable;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class BundleJfEventPublisherService {

    private final BundleJfEventService bundleJfEventService;

    public void publishBundlePendingEvent(@NonNull BundleVersionCreateContext ctx, @NonNull String baseUrl) {
        // Both URLs are built from the same context and base URL, so one payload carries the
        // approve and reject links for the same version.
        String approvalUrl = bundleJfEventService.buildBundleApprovalUrl(ctx, baseUrl);
        String rejectionUrl = bundleJfEventService.buildBundleRejectionUrl(ctx, baseUrl);

        BundlePayload bundlePayload = bundlePayloadBuilder(ctx)
                .approvalUrl(approvalUrl)
                .rejectionUrl(rejectionUrl)
                .build();

        bundleJfEventService.processAsync(() -> BundleJfEvent.pending(bundlePayload));
    }

    public void publishBundleStartedEvent(@NonNull BundleVersionCreateContext ctx) {
        BundlePayload bundlePayload = bundlePayloadBuilder(ctx).build();

        bundleJfEventService.processAsync(() -> BundleJfEvent.started(bundlePayload));
    }

    /**
     * A null message is allowed and is set on the payload as-is.
     */
    public void publishBundleFailedEvent(@NonNull BundleVersionCreateContext ctx, @Nullable String message) {
        BundlePayload bundlePayload = bundlePayloadBuilder(ctx)
                .message(message)
                .build();

        bundleJfEventService.processAsync(() -> BundleJfEvent.failed(bundlePayload));
    }

    /**
     * Takes the base context rather than the create context, so any version context can report
     * completion.
     */
    public void publishBundleCompletedEvent(@NonNull BundleVersionBaseContext ctx) {
        BundlePayload bundlePayload = bundlePayloadBuilder(ctx).build();

        bundleJfEventService.processAsync(() -> BundleJfEvent.completed(bundlePayload));
    }

    /**
     * The only bundle event built through BundleJfEventInternal, which puts deletion outside the
     * public domain catalogue.
     */
    public void publishBundleDeletedEvent(@NonNull BundleVersionDeleteContext ctx) {
        BundlePayload bundlePayload = bundlePayloadBuilder(ctx).build();

        bundleJfEventService.processAsync(() -> BundleJfEventInternal.deleted(bundlePayload));
    }

    /**
     * Despite the name, this produces a PromotionJfEvent.pending event, carrying approval and
     * rejection URLs built like the bundle pending ones.
     */
    public void publishPromotionStartedApprovalEvent(
            @NonNull PromotionBaseContext ctx, @NonNull String environment, @NonNull String baseUrl
    ) {
        String approvalUrl = bundleJfEventService.buildPromotionApprovalUrl(ctx, baseUrl);
        String rejectionUrl = bundleJfEventService.buildPromotionRejectionUrl(ctx, baseUrl);

        PromotionPayload promotionPayload = promotionPayloadBuilder(ctx, environment)
                .approvalUrl(approvalUrl)
                .rejectionUrl(rejectionUrl)
                .build();

        bundleJfEventService.processAsync(() -> PromotionJfEvent.pending(promotionPayload));
    }

    public void publishPromotionStartedEvent(@NonNull PromotionBaseContext ctx, @NonNull String environment) {
        PromotionPayload promotionPayload = promotionPayloadBuilder(ctx, environment).build();

        bundleJfEventService.processAsync(() -> PromotionJfEvent.started(promotionPayload));
    }

    /**
     * As in the bundle failure case, a null message is passed through to the payload.
     */
    public void publishPromotionFailedEvent(
            @NonNull PromotionBaseContext ctx, @NonNull String environment, @Nullable String message
    ) {
        PromotionPayload promotionPayload = promotionPayloadBuilder(ctx, environment)
                .message(message)
                .build();

        bundleJfEventService.processAsync(() -> PromotionJfEvent.failed(promotionPayload));
    }

    public void publishPromotionCompletedEvent(@NonNull PromotionBaseContext ctx, @NonNull String environment) {
        PromotionPayload promotionPayload = promotionPayloadBuilder(ctx, environment).build();

        bundleJfEventService.processAsync(() -> PromotionJfEvent.completed(promotionPayload));
    }

    /**
     * Returns the open builder so each caller can add its own fields before build(). The username
     * is read here, on the calling thread, before processAsync. Unlike the promotion builder, it
     * does not set createdMillis.
     */
    @NonNull
    private BundlePayload.BundlePayloadBuilder<?, ?> bundlePayloadBuilder(@NonNull BundleVersionBaseContext ctx) {
        return BundlePayload.builder()
                .repositoryKey(ctx.getRepositoryKey())
                .releaseBundleName(ctx.getReleaseBundleName())
                .releaseBundleVersion(ctx.getReleaseBundleVersion())
                .created(ctx.formatCreatedDateTime())
                .createdBy(BundleAuthUtils.getCurrentUsername());
    }

    /**
     * Same base fields as the bundle builder, plus the target environment and the creation time in
     * epoch millis alongside the formatted string.
     */
    @NonNull
    private PromotionPayload.PromotionPayloadBuilder<?, ?> promotionPayloadBuilder(
            @NonNull PromotionBaseContext ctx, @NonNull String environment
    ) {
        return PromotionPayload.builder()
                .environment(environment)
                .repositoryKey(ctx.getRepositoryKey())
                .releaseBundleName(ctx.getReleaseBundleName())
                .releaseBundleVersion(ctx.getReleaseBundleVersion())
                .createdMillis(ctx.getCreatedMillis())
                .created(ctx.formatCreatedDateTime())
                .createdBy(BundleAuthUtils.getCurrentUsername());
    }
}
