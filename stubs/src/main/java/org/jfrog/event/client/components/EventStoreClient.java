// Stand-in for the maker's event-store client library type org.jfrog.event.client.components.EventStoreClient.
package org.jfrog.event.client.components;

import java.util.stream.Stream;

import org.jfrog.event.client.model.Subscription;

public interface EventStoreClient {

    Stream<Subscription> getSubscriptionStream();
}
