/*
 * Turns bundle-version and promotion lifecycle steps into webhook events and hands them to the
 * consumer bridge for asynchronous processing. Each publish method first builds an immutable
 * payload from the request context on the calling thread. It then gives processAsync a lambda that
 * only wraps that payload in the matching event. The private builder helpers are shared across the
 * publish methods, and the bridge is the only state the service holds.
 */
package com.jalrenor.bh.service.webhook;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.context.request.promotion.PromotionCreateContext;
import com.jalrenor.bh.service.webhook.event.BundleEvent;
import com.jalrenor.bh.service.webhook.event.BundleEventInternal;
import com.jalrenor.bh.service.webhook.event.PromotionEvent;
import com.jalrenor.bh.service.webhook.model.BundleDistributionFederatedPayload;
import com.jalrenor.bh.service.webhook.model.BundlePayload;
import com.jalrenor.bh.service.webhook.model.PromotionPayload;
import com.jalrenor.bh.util.BundleAuthUtils;
import com.jalrenor.bh.util.BundleProjectUtils;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.NonNull;

@AllArgsConstructor
public class BundleEventPublisherService {
    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;

    public void publishBundleStartedEvent(@NonNull BundleVersionCreateContext ctx) {
        // The payload, including the current username, is built before the async hand-off, so the
        // user is read on the caller's thread rather than wherever the lambda later runs.
        BundlePayload bundlePayload = bundlePayloadBuilder(ctx).build();
        bridgeToArtifactory.processAsync(() -> BundleEvent.started(bundlePayload));
    }

    public void publishBundleFailedEvent(@NonNull BundleVersionCreateContext ctx, @Nullable String message) {
        // A null message goes to the builder unchanged, so a failure payload may carry no message.
        BundlePayload bundlePayload = bundlePayloadBuilder(ctx).message(message).build();
        bridgeToArtifactory.processAsync(() -> BundleEvent.failed(bundlePayload));
    }

    /**
     * The parameter is typed as the base context, so the overload without the draft flag is always
     * chosen here and a completed payload never sets draft.
     */
    public void publishBundleCompletedEvent(@NonNull BundleVersionBaseContext ctx) {
        BundlePayload bundlePayload = bundlePayloadBuilder(ctx).build();
        bridgeToArtifactory.processAsync(() -> BundleEvent.completed(bundlePayload));
    }

    public void publishBundleDeletedEvent(@NonNull BundleVersionBaseContext ctx) {
        if (BundleProjectUtils.isDistributionBundleRepo(ctx.getRepositoryKey())) {
            // Bundles in the distribution repo don't publish a deleted event
            return;
        }

        BundlePayload bundlePayload = bundlePayloadBuilder(ctx)
                .build();
        // Deletion is sent as an internal event, so it falls under the internal namespace whose
        // types BundleInternalEventDomainsInfo lists.
        bridgeToArtifactory.processAsync(() -> BundleEventInternal.deleted(bundlePayload));
    }

    /**
     * The project key and evidence file name come from the arguments, not the context; both
     * distribution methods build the same payload and differ only in the subtype picked inside the
     * lambda.
     */
    public void publishBundleDistributedEvent(@NonNull BundleVersionBaseContext ctx, @NonNull String project, @NonNull String evidence) {
        BundleDistributionFederatedPayload payload = buildBundleDistributionFederatedPayload(ctx, project, evidence);
        bridgeToArtifactory.processAsync(() -> BundleEventInternal.distributed(payload));
    }

    public void publishBundleDistributionDeletedEvent(@NonNull BundleVersionBaseContext ctx, @NonNull String project, @NonNull String evidence) {
        BundleDistributionFederatedPayload payload = buildBundleDistributionFederatedPayload(ctx, project, evidence);
        bridgeToArtifactory.processAsync(() -> BundleEventInternal.distributionDeleted(payload));
    }

    public void publishPromotionStartedEvent(@NonNull PromotionCreateContext ctx, @NonNull String environment) {
        PromotionPayload promotionPayload = promotionPayloadBuilder(ctx, environment).build();
        bridgeToArtifactory.processAsync(() -> PromotionEvent.started(promotionPayload));
    }

    /**
     * The stage argument is written into the payload's environment field, so for failures that
     * field holds the stage value the caller passed.
     */
    public void publishPromotionFailedEvent(@NonNull PromotionCreateContext ctx, @NonNull String stage, @Nullable String message) {
        PromotionPayload promotionPayload = promotionPayloadBuilder(ctx, stage).message(message).build();
        bridgeToArtifactory.processAsync(() -> PromotionEvent.failed(promotionPayload));
    }

    public void publishPromotionCompletedEvent(@NonNull PromotionCreateContext ctx, @NonNull String environment) {
        PromotionPayload promotionPayload = promotionPayloadBuilder(ctx, environment).build();
        bridgeToArtifactory.processAsync(() -> PromotionEvent.completed(promotionPayload));
    }

    @NonNull
    private BundlePayload.BundlePayloadBuilder<?, ?> bundlePayloadBuilder(@NonNull BundleVersionCreateContext ctx) {
        // The cast selects the base-context overload; without it, overload resolution would pick
        // this more specific method again and recurse without end.
        return bundlePayloadBuilder((BundleVersionBaseContext) ctx)
                .draft(ctx.isDraft());
    }

    @NonNull
    private BundlePayload.BundlePayloadBuilder<?, ?> bundlePayloadBuilder(@NonNull BundleVersionBaseContext ctx) {
        // createdBy is the username current when this runs, not one stored in the context. The
        // builder is returned unbuilt so callers can still add draft or message.
        return BundlePayload.builder()
                .projectKey(ctx.getProjectKey())
                .repositoryKey(ctx.getRepositoryKey())
                .releaseBundleName(ctx.getReleaseBundleName())
                .releaseBundleVersion(ctx.getReleaseBundleVersion())
                .created(ctx.formatCreatedDateTime())
                .createdBy(BundleAuthUtils.getCurrentUsername());
    }

    @NonNull
    private BundleDistributionFederatedPayload buildBundleDistributionFederatedPayload(@NonNull BundleVersionBaseContext ctx, @NonNull String projectKey, @NonNull String evidenceFileName) {
        // Unlike the bundle payload, this one carries no created, createdBy or draft fields.
        return BundleDistributionFederatedPayload.builder()
                .repositoryKey(ctx.getRepositoryKey())
                .releaseBundleName(ctx.getReleaseBundleName())
                .releaseBundleVersion(ctx.getReleaseBundleVersion())
                .projectKey(projectKey)
                .evidenceFileName(evidenceFileName)
                .build();
    }

    @NonNull
    private PromotionPayload.PromotionPayloadBuilder<?, ?> promotionPayloadBuilder(@NonNull PromotionCreateContext ctx, @NonNull String environment) {
        // Both the raw createdMillis and the formatted created time from the context are set, so
        // promotion payloads carry the creation time in both forms.
        return PromotionPayload.builder()
                .environment(environment)
                .repositoryKey(ctx.getRepositoryKey())
                .projectKey(ctx.getProjectKey())
                .releaseBundleName(ctx.getReleaseBundleName())
                .releaseBundleVersion(ctx.getReleaseBundleVersion())
                .createdMillis(ctx.getCreatedMillis())
                .created(ctx.formatCreatedDateTime())
                .createdBy(BundleAuthUtils.getCurrentUsername());
    }
}
