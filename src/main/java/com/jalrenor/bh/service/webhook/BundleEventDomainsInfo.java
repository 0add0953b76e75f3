/*
 * Publishes a fixed catalogue of webhook domains for Release Bundle V2, built once when the class
 * is initialized. There are two domains, bundle creation and bundle promotion, each listing
 * started, failed and completed event types. Each event type pairs an id from an enum code with a
 * display name, a description assembled from the base class's shared prefix and suffix, and a JSON
 * sample. The sample is produced by serializing one of the base class's sample payloads. The
 * private constructor leaves the static list as the only way to use the class.
 */
package com.jalrenor.bh.service.webhook;

import com.jalrenor.bh.acl.producer.model.BundleEventDomainInfo;
import com.jalrenor.bh.acl.producer.model.BundleEventTypeInfo;
import com.jalrenor.bh.service.webhook.event.BundleEvent;
import com.jalrenor.bh.service.webhook.event.PromotionEvent;
import com.jalrenor.bh.service.webhook.namespace.BundleNotificationEventNamespace;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Information about all RB related notification namespaces.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class BundleEventDomainsInfo extends BundleEventDomainsInfoBase {
    /**
     * Immutable list, so adding or removing entries at runtime throws
     * UnsupportedOperationException. Creation events use the bundle sample payload and promotion
     * events use the promotion sample. A description reads, for example, "The webhook is triggered
     * when Release Bundle V2 creation is started. You can select the Release Bundles this webhook
     * will apply on." Because serialize runs inside this static initializer, an exception it
     * throws surfaces as ExceptionInInitializerError and the class cannot be used.
     */
    public static final List<BundleEventDomainInfo> SUPPORTED_DOMAIN_INFOS = List.of(
            BundleEventDomainInfo.builder()
                    .id(BundleNotificationEventNamespace.RELEASE_BUNDLE_V2.getCode())
                    .name("Release Bundle V2")
                    .service(SERVICE_NAME)
                    .eventTypes(
                            List.of(
                                    BundleEventTypeInfo.builder()
                                            .id(BundleEvent.SubType.RELEASE_BUNDLE_V2_STARTED.getCode())
                                            .name("Release Bundle V2 creation started")
                                            .description(DESCRIPTION_PREFIX + "creation is started. " + DESCRIPTION_SUFFIX)
                                            .payloadSample(serialize(SAMPLE_BUNDLE_PAYLOAD))
                                            .build(),
                                    BundleEventTypeInfo.builder()
                                            .id(BundleEvent.SubType.RELEASE_BUNDLE_V2_FAILED.getCode())
                                            .name("Release Bundle V2 creation failed")
                                            .description(DESCRIPTION_PREFIX + "creation is failed. " + DESCRIPTION_SUFFIX)
                                            .payloadSample(serialize(SAMPLE_BUNDLE_PAYLOAD))
                                            .build(),
                                    BundleEventTypeInfo.builder()
                                            .id(BundleEvent.SubType.RELEASE_BUNDLE_V2_COMPLETED.getCode())
                                            .name("Release Bundle V2 creation completed")
                                            .description(DESCRIPTION_PREFIX + "creation is completed. " + DESCRIPTION_SUFFIX)
                                            .payloadSample(serialize(SAMPLE_BUNDLE_PAYLOAD))
                                            .build()
                            ))
                    .build(),
            BundleEventDomainInfo.builder()
                    .id(BundleNotificationEventNamespace.RELEASE_BUNDLE_V2_PROMOTION.getCode())
                    .name("Release Bundle V2 Promotion")
                    .service(SERVICE_NAME)
                    .eventTypes(
                            List.of(
                                    BundleEventTypeInfo.builder()
                                            .id(PromotionEvent.SubType.RELEASE_BUNDLE_V2_PROMOTION_STARTED.getCode())
                                            .name("Release Bundle V2 promotion started")
                                            .description(DESCRIPTION_PREFIX + "promotion is started. " + DESCRIPTION_SUFFIX)
                                            .payloadSample(serialize(SAMPLE_PROMOTION_PAYLOAD))
                                            .build(),
                                    BundleEventTypeInfo.builder()
                                            .id(PromotionEvent.SubType.RELEASE_BUNDLE_V2_PROMOTION_FAILED.getCode())
                                            .name("Release Bundle V2 promotion failed")
                                            .description(DESCRIPTION_PREFIX + "promotion is failed. " + DESCRIPTION_SUFFIX)
                                            .payloadSample(serialize(SAMPLE_PROMOTION_PAYLOAD))
                                            .build(),
                                    BundleEventTypeInfo.builder()
                                            .id(PromotionEvent.SubType.RELEASE_BUNDLE_V2_PROMOTION_COMPLETED.getCode())
                                            .name("Release Bundle V2 promotion completed")
                                            .description(DESCRIPTION_PREFIX + "promotion is completed. " + DESCRIPTION_SUFFIX)
                                            .payloadSample(serialize(SAMPLE_PROMOTION_PAYLOAD))
                                            .build()
                            ))
                    .build()
    );
}
