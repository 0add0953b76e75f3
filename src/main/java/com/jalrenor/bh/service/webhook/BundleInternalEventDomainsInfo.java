/*
 * Describes, as one fixed list, the internal event domain for release bundles: the namespace code
 * as domain id, a display name, the owning service, and three event types with descriptions and
 * serialized sample payloads. Each type id is the code of a BundleEventInternal subtype, so it
 * matches the type those events carry when published. The class only holds static data behind a
 * private constructor.
 */
package com.jalrenor.bh.service.webhook;

import com.jalrenor.bh.acl.producer.model.BundleEventDomainInfo;
import com.jalrenor.bh.acl.producer.model.BundleEventTypeInfo;
import com.jalrenor.bh.service.webhook.event.BundleEventInternal;
import com.jalrenor.bh.service.webhook.namespace.BundleNotificationEventNamespace;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class BundleInternalEventDomainsInfo extends BundleEventDomainsInfoBase {
    /**
     * Built once during class initialisation with List.of, so the list cannot be changed, and each
     * sample string is produced by serialize at that moment rather than on each request.
     */
    public static final List<BundleEventDomainInfo> SUPPORTED_INTERNAL_DOMAIN_INFOS = List.of(
            BundleEventDomainInfo.builder()
                    .id(BundleNotificationEventNamespace.RELEASE_BUNDLE_V2_INTERNAL.getCode())
                    .name("Release Bundle V2")
                    .service("artifactory")
                    .eventTypes(List.of(
                            BundleEventTypeInfo.builder()
                                    .id(BundleEventInternal.SubType.RELEASE_BUNDLE_V2_DELETED.getCode())
                                    .name("Release Bundle deletion completed")
                                    .description("The webhook is triggered when Release Bundle V2 deletion is completed. You can select the Release Bundles this webhook will apply on.")
                                    .payloadSample(serialize(SAMPLE_BUNDLE_PAYLOAD))
                                    .build(),
                            BundleEventTypeInfo.builder()
                                    .id(BundleEventInternal.SubType.RELEASE_BUNDLE_V2_DISTRIBUTION_FEDERATED.getCode())
                                    .name("Release Bundle federation of distribution completed")
                                    .description("The webhook is triggered when Release Bundle V2 federation of distribution is completed. You can select the Release Bundles this webhook will apply on.")
                                    .payloadSample(serialize(SAMPLE_BUNDLE_DISTRIBUTION_FEDERATED_PAYLOAD))
                                    .build(),
                            BundleEventTypeInfo.builder()
                                    .id(BundleEventInternal.SubType.RELEASE_BUNDLE_V2_DISTRIBUTION_DELETED_FEDERATED.getCode())
                                    .name("Release Bundle federation of distribution deletion completed")
                                    .description("The webhook is triggered when Release Bundle V2 federation of distribution deletion is completed. You can select the Release Bundles this webhook will apply on.")
                                    .payloadSample(serialize(SAMPLE_BUNDLE_DISTRIBUTION_DELETED_FEDERATED_PAYLOAD))
                                    .build()
                    ))
                    .build()
    );
}
