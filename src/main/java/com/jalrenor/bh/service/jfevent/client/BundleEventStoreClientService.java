/*
 * Hands out a single event store client built from the bridge's access client, created on first
 * request. getEventStoreClient checks the field without taking the lock and enters the
 * synchronized initializer only while it is still null.
 */
package com.jalrenor.bh.service.jfevent.client;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;

import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.jfrog.event.client.components.DefaultEventStoreClient;
import org.jfrog.event.client.components.EventStoreClient;

@RequiredArgsConstructor
public class BundleEventStoreClientService {
    private final BundleArtifactoryConsumerBridge bridge;
    /**
     * Null until the first getEventStoreClient call; after that the same instance is returned to
     * every caller.
     */
    private EventStoreClient eventStoreClient;

    public EventStoreClient getEventStoreClient() {
        if (Objects.isNull(eventStoreClient)) {
            initEventStoreClient();
        }
        return eventStoreClient;
    }

    // Lazily creates the client once, re-checking under the lock
    private synchronized void initEventStoreClient() {
        if (Objects.isNull(eventStoreClient)) {
            this.eventStoreClient = new DefaultEventStoreClient(bridge.getAccessClient());
        }
    }
}
