/*
 * Builds a fixed catalogue of event domains for webhook configuration: a bundle-creation domain
 * and a promotion domain, each with started, failed and completed event types. Each type pairs a
 * sub-type code with a display name, a description and a JSON sample payload. The description is
 * assembled from the base class's prefix and suffix around an action phrase. The sample payload is
 * serialized once, when the class is initialized. Pending and deleted events, which
 * BundleJfEventPublisherService also sends, have no entries in this list.
 */
package com.jalrenor.bh.service.jfevent;

import com.jalrenor.bh.acl.producer.model.BundleJfEventDomainInfo;
import com.jalrenor.bh.acl.producer.model.BundleJfEventTypeInfo;
import com.jalrenor.bh.service.jfevent.event.BundleJfEvent;
import com.jalrenor.bh.service.jfevent.event.PromotionJfEvent;
import com.jalrenor.bh.service.webhook.namespace.BundleNotificationEventNamespace;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * The private constructor keeps this a static holder; only the list below is meant to be used.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class BundleJfEventDomainsInfo extends BundleJfEventDomainsInfoBase {

    /**
     * The list is immutable, with the bundle domain at index 0 and the promotion domain at index
     * 1. Both name the same service constant.
     */
    public static final List<BundleJfEventDomainInfo> SUPPORTED_DOMAIN_INFOS;

    static {
        // This block runs once, on first use of the class. serialize is called here without a
        // catch, so its BundleException must be unchecked. If serialization fails, class
        // initialization fails with ExceptionInInitializerError and the class cannot be used
        // afterwards.
        SUPPORTED_DOMAIN_INFOS = List.of(
                BundleJfEventDomainInfo.builder()
                        .id(BundleNotificationEventNamespace.RELEASE_BUNDLE_V2.getCode())
                        .name("Release Bundle V2")
                        .service(SERVICE_NAME)
                        .eventTypes(List.of(
                                BundleJfEventTypeInfo.builder()
                                        .id(BundleJfEvent.SubType.RELEASE_BUNDLE_V2_STARTED.getCode())
                                        .name("Release Bundle V2 creation started")
                                        .description(DESCRIPTION_PREFIX + "creation is started. " + DESCRIPTION_SUFFIX)
                                        .payloadSample(serialize(SAMPLE_BUNDLE_PAYLOAD))
                                        .build(),
                                BundleJfEventTypeInfo.builder()
                                        .id(BundleJfEvent.SubType.RELEASE_BUNDLE_V2_FAILED.getCode())
                                        .name("Release Bundle V2 creation failed")
                                        .description(DESCRIPTION_PREFIX + "creation is failed. " + DESCRIPTION_SUFFIX)
                                        .payloadSample(serialize(SAMPLE_BUNDLE_PAYLOAD))
                                        .build(),
                                BundleJfEventTypeInfo.builder()
                                        .id(BundleJfEvent.SubType.RELEASE_BUNDLE_V2_COMPLETED.getCode())
                                        .name("Release Bundle V2 creation completed")
                                        .description(DESCRIPTION_PREFIX + "creation is completed. " + DESCRIPTION_SUFFIX)
                                        .payloadSample(serialize(SAMPLE_BUNDLE_PAYLOAD))
                                        .build()
                        )).build(),
                BundleJfEventDomainInfo.builder()
                        .id(BundleNotificationEventNamespace.RELEASE_BUNDLE_V2_PROMOTION.getCode())
                        .name("Release Bundle V2 Promotion")
                        .service(SERVICE_NAME)
                        .eventTypes(List.of(
                                BundleJfEventTypeInfo.builder()
                                        .id(PromotionJfEvent.SubType.RELEASE_BUNDLE_V2_PROMOTION_STARTED.getCode())
                                        .name("Release Bundle V2 promotion started")
                                        .description(DESCRIPTION_PREFIX + "promotion is started. " + DESCRIPTION_SUFFIX)
                                        .payloadSample(serialize(SAMPLE_PROMOTION_PAYLOAD))
                                        .build(),
                                BundleJfEventTypeInfo.builder()
                                        .id(PromotionJfEvent.SubType.RELEASE_BUNDLE_V2_PROMOTION_FAILED.getCode())
                                        .name("Release Bundle V2 promotion failed")
                                        .description(DESCRIPTION_PREFIX + "promotion is failed. " + DESCRIPTION_SUFFIX)
                                        .payloadSample(serialize(SAMPLE_PROMOTION_PAYLOAD))
                                        .build(),
                                BundleJfEventTypeInfo.builder()
                                        .id(PromotionJfEvent.SubType.RELEASE_BUNDLE_V2_PROMOTION_COMPLETED.getCode())
                                        .name("Release Bundle V2 promotion completed")
                                        .description(DESCRIPTION_PREFIX + "promotion is completed. " + DESCRIPTION_SUFFIX)
                                        .payloadSample(serialize(SAMPLE_PROMOTION_PAYLOAD))
                                        .build()
                        ))
                        .build()
        );
    }
}
