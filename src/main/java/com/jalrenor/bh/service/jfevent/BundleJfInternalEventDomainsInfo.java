/*
 * Holds, as a constant, the metadata for internal release bundle v2 event domains. It defines one
 * domain served by "artifactory" that has a single deletion-completed event type. That event
 * type's payload sample is produced by serializing the inherited sample bundle payload.
 */
package com.jalrenor.bh.service.jfevent;

import com.jalrenor.bh.acl.producer.model.BundleJfEventDomainInfo;
import com.jalrenor.bh.acl.producer.model.BundleJfEventTypeInfo;
import com.jalrenor.bh.service.jfevent.event.BundleJfEventInternal;
import com.jalrenor.bh.service.webhook.namespace.BundleNotificationEventNamespace;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * The private no-argument constructor keeps this constants holder from being instantiated.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class BundleJfInternalEventDomainsInfo extends BundleJfEventDomainsInfoBase {

    /**
     * Built once during class initialization. List.of makes the list unmodifiable, and serialize
     * and SAMPLE_BUNDLE_PAYLOAD are inherited static members used to fill the payload sample.
     */
    public static final List<BundleJfEventDomainInfo> SUPPORTED_INTERNAL_DOMAIN_INFOS = List.of(
            BundleJfEventDomainInfo.builder()
                    .id(BundleNotificationEventNamespace.RELEASE_BUNDLE_V2_INTERNAL.getCode())
                    .name("Release Bundle V2")
                    .service("artifactory")
                    .eventTypes(List.of(
                            BundleJfEventTypeInfo.builder()
                                    .id(BundleJfEventInternal.SubType.RELEASE_BUNDLE_V2_DELETED.getCode())
                                    .name("Release Bundle deletion completed")
                                    .description("The webhook is triggered when Release Bundle V2 deletion is completed. You can select the Release Bundles this webhook will apply on.")
                                    .payloadSample(serialize(SAMPLE_BUNDLE_PAYLOAD))
                                    .build()
                    ))
                    .build()
    );
}
