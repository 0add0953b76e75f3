/*
 * Builds callback URLs for approving or rejecting release bundles and promotions, hands
 * notification events to a consumer bridge, and picks the webhook subscriptions to check for
 * pending bundle or promotion events. Subscription selection streams subscriptions from the event
 * store client. It keeps the enabled ones whose domain and event type match, then tests the
 * entries of each filter configuration map against the bundle or the environment. Matching
 * subscriptions are returned as the string form of their keys.
 */
package com.jalrenor.bh.service.jfevent;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.context.BundleNameContext;
import com.jalrenor.bh.context.BundleVersionContext;
import com.jalrenor.bh.context.request.bundle.BundleVersionCreateContext;
import com.jalrenor.bh.context.request.promotion.PromotionBaseContext;
import com.jalrenor.bh.service.jfevent.client.BundleEventStoreClientService;
import com.jalrenor.bh.service.jfevent.event.BundleJfEvent;
import com.jalrenor.bh.service.jfevent.event.PromotionJfEvent;
import com.jalrenor.bh.service.webhook.namespace.BundleNotificationEventNamespace;

import java.beans.ConstructorProperties;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.function.Supplier;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.apache.commons.lang3.BooleanUtils;
import org.jfrog.event.client.model.EventFilterData;
import org.jfrog.event.client.model.Subscription;
import org.jfrog.event.client.model.SubscriptionKey;
import org.jfrog.jfevent.event.NotificationEvent;
import org.jfrog.jfevent.model.payload.NotificationPayload;

@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"bundleArtifactoryConsumerBridge", "bundleEventStoreClientService"})))
public class BundleJfEventService {

    private final BundleArtifactoryConsumerBridge bundleArtifactoryConsumerBridge;
    private final BundleEventStoreClientService bundleEventStoreClientService;

    // Passes the supplier on unchanged, so when it is invoked and on which thread depends entirely
    // on the bridge.
    public void processAsync(@NonNull Supplier<? extends NotificationEvent<? extends NotificationPayload>> eventSupplier) {
        bundleArtifactoryConsumerBridge.processAsync(eventSupplier);
    }

    public @NonNull String buildBundleApprovalUrl(@NonNull BundleVersionContext ctx, @NonNull String baseUrl) {
        return buildBundleCallbackUrl(ctx, baseUrl, "approvals");
    }

    public @NonNull String buildBundleRejectionUrl(@NonNull BundleVersionContext ctx, @NonNull String baseUrl) {
        return buildBundleCallbackUrl(ctx, baseUrl, "rejections");
    }

    public @NonNull String buildPromotionApprovalUrl(@NonNull PromotionBaseContext ctx, @NonNull String baseUrl) {
        return buildPromotionCallbackUrl(ctx, baseUrl, "approvals");
    }

    public @NonNull String buildPromotionRejectionUrl(@NonNull PromotionBaseContext ctx, @NonNull String baseUrl) {
        return buildPromotionCallbackUrl(ctx, baseUrl, "rejections");
    }

    // Segments are joined with "/" exactly as given, with no encoding. For example, baseUrl
    // "base", name "rb", version "1.0" and repository "r" give
    // "base/api/v2/release_bundle/callbacks/approvals/rb/1.0?repository_key=r".
    private @NonNull String buildBundleCallbackUrl(@NonNull BundleVersionContext ctx, @NonNull String baseUrl, @NonNull String type) {
        String basePath = new StringJoiner("/")
                .add(baseUrl).add("api/v2/release_bundle/callbacks").add(type).add(ctx.getReleaseBundleName()).add(ctx.getReleaseBundleVersion())
                .toString();

        return basePath + "?repository_key=" + ctx.getRepositoryKey();
    }

    // Same layout as the bundle URL, with the created millis as one more segment. For example,
    // millis 1700 gives "base/api/v2/promotion/callbacks/rejections/rb/1.0/1700?repository_key=r".
    private @NonNull String buildPromotionCallbackUrl(@NonNull PromotionBaseContext ctx, @NonNull String baseUrl, @NonNull String type) {
        String basePath = new StringJoiner("/")
                .add(baseUrl).add("api/v2/promotion/callbacks").add(type).add(ctx.getReleaseBundleName()).add(ctx.getReleaseBundleVersion()).add(String.valueOf(ctx.getCreatedMillis()))
                .toString();

        return basePath + "?repository_key=" + ctx.getRepositoryKey();
    }

    // Only enabled subscriptions to the RELEASE_BUNDLE_V2 domain with the pending subtype are
    // considered, and each must match the context's repository key and bundle name.
    public @NonNull List<String> getBundleCheckedWebhooks(@NonNull BundleVersionCreateContext ctx) {
        return streamSubscriptions(BundleNotificationEventNamespace.RELEASE_BUNDLE_V2.getCode(), BundleJfEvent.SubType.RELEASE_BUNDLE_V2_PENDING.getCode())
                .filter(subscription -> isBundleSubscribed(ctx, subscription))
                .map(Subscription::getKey)
                .map(SubscriptionKey::toString)
                .toList();
    }

    // Restricted to the promotion domain and the promotion-pending subtype, then matched against
    // the target environment only.
    public @NonNull List<String> getPromotionCheckedWebhooks(@NonNull String environment) {
        return streamSubscriptions(BundleNotificationEventNamespace.RELEASE_BUNDLE_V2_PROMOTION.getCode(), PromotionJfEvent.SubType.RELEASE_BUNDLE_V2_PROMOTION_PENDING.getCode())
                .filter(subscription -> isPromotionEventSubscribed(environment, subscription))
                .map(Subscription::getKey)
                .map(SubscriptionKey::toString)
                .toList();
    }

    // A subscription matches if any single criteria entry either sets anyReleaseBundle to true or
    // lists this bundle under its repository. An empty criteria map therefore never matches.
    private boolean isBundleSubscribed(@NonNull BundleNameContext ctx, @NonNull Subscription subscription) {
        Map<String, Object> criteria = extractSubscriptionCriteria(subscription);
        return criteria.entrySet().stream().anyMatch(entry ->
                isAnyBundle(entry) || isSelectedBundle(ctx, entry)
        );
    }

    // Only a "selectedEnvironments" entry can match, since there is no any-environment flag here.
    private boolean isPromotionEventSubscribed(@NonNull String environment, @NonNull Subscription subscription) {
        Map<String, Object> criteria = extractSubscriptionCriteria(subscription);
        return criteria.entrySet().stream().anyMatch(entry ->
                isSelectedEnvironment(environment, entry)
        );
    }

    // Returns an empty map when the filter data or its configuration is null, so callers see no
    // match instead of failing.
    private @NonNull Map<String, Object> extractSubscriptionCriteria(@NonNull Subscription subscription) {
        return Optional.ofNullable(subscription.getEventFilterData())
                .map(EventFilterData::getFilterConfiguration)
                .orElseGet(Map::of);
    }

    // A subscription survives only if it is enabled, its domain id string equals eventDomain, its
    // filter configuration is non-null and its event types include subType.
    private @NonNull Stream<Subscription> streamSubscriptions(@NonNull String eventDomain, @NonNull String subType) {
        return bundleEventStoreClientService.getEventStoreClient().getSubscriptionStream()
                .filter(Subscription::isEnabled)
                .filter(subscription -> {
                    EventFilterData filterData = subscription.getEventFilterData();
                    return eventDomain.equals(filterData.getDomainId().toString()) &&
                            Objects.nonNull(filterData.getFilterConfiguration()) &&
                            containsSubType(filterData, subType);
                });
    }

    private boolean containsSubType(@NonNull EventFilterData event, @NonNull String subType) {
        // Only subType is lower-cased, so an event type matches only if its toString is already
        // entirely in lower case.
        return event.getEventTypes().stream().anyMatch(eventType -> eventType.toString().equals(subType.toLowerCase()));
    }

    private boolean isAnyBundle(@NonNull Map.Entry<String, Object> config) {
        // BooleanUtils.isTrue returns false for null, so an absent or null flag counts as not set.
        // The value must be a Boolean for the cast to succeed.
        return "anyReleaseBundle".equals(config.getKey()) &&
                BooleanUtils.isTrue((Boolean) config.getValue());
    }

    private boolean isSelectedBundle(@NonNull BundleNameContext ctx, @NonNull Map.Entry<String, Object> config) {
        if ("selectedReleaseBundles".equals(config.getKey())) {
            // The value is treated as a map from repository key to the bundle names selected in
            // that repository.
            Map<String, Collection<String>> selectedBundles = (Map<String, Collection<String>>) config.getValue();
            return Objects.nonNull(selectedBundles) && isSelectedBundle(ctx, selectedBundles);
        }
        return false;
    }

    private boolean isSelectedBundle(@NonNull BundleNameContext ctx, @NonNull Map<String, @NonNull Collection<String>> selectedBundles) {
        // For example, {"r": ["a", "b"]} with repository "r" and name "b" gives true, while
        // repository "s" gives false because names are only looked up under the matching
        // repository key.
        return selectedBundles.entrySet().stream()
                .filter(repoConfig -> ctx.getRepositoryKey().equals(repoConfig.getKey()))
                .flatMap(repoConfig -> repoConfig.getValue().stream())
                .anyMatch(ctx.getReleaseBundleName()::equals);
    }

    private boolean isSelectedEnvironment(@NonNull String environment, @NonNull Map.Entry<String, Object> entry) {
        if ("selectedEnvironments".equals(entry.getKey())) {
            // Names must match exactly, including case. The cast assumes the configuration stores
            // a collection of strings.
            Collection<String> environments = (Collection<String>) entry.getValue();
            return environments.stream().anyMatch(environment::equals);
        }
        return false;
    }
}
