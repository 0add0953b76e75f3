package com.jalrenor.bh.acl.producer.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * An event domain (namespace) this module offers to the host's event subscriptions, with its event types.
 */
@Value
@Builder
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundleEventDomainInfo {
    /**
     * Snake-case naming applies to every field, so eventTypes is read and written as event_types.
     */
    String id;
    String name;
    String service;
    List<BundleEventTypeInfo> eventTypes;
}
