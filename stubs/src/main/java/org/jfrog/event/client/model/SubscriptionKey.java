// Stand-in for the maker's event-store client library type org.jfrog.event.client.model.SubscriptionKey.
package org.jfrog.event.client.model;

import lombok.Value;

@Value
public class SubscriptionKey {
    String key;

    @Override
    public String toString() {
        return key;
    }
}
