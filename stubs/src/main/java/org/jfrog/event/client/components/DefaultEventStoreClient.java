// Stand-in for the maker's event-store client library type org.jfrog.event.client.components.DefaultEventStoreClient.
// The event store is the host's: its AccessClient serves the subscriptions when it also implements EventStoreClient;
// a host without one has no subscriptions.
package org.jfrog.event.client.components;

import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.jfrog.access.client.AccessClient;
import org.jfrog.event.client.model.Subscription;

@RequiredArgsConstructor
public class DefaultEventStoreClient implements EventStoreClient {
    private final AccessClient accessClient;

    @Override
    public Stream<Subscription> getSubscriptionStream() {
        return accessClient instanceof EventStoreClient eventStore ? eventStore.getSubscriptionStream() : Stream.empty();
    }
}
