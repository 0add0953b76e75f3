// Stand-in for the maker's event-store client library type org.jfrog.event.client.model.Subscription.
package org.jfrog.event.client.model;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class Subscription {
    SubscriptionKey key;
    boolean enabled;
    EventFilterData eventFilterData;
}
