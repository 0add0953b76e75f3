package com.jalrenor.bh.acl.producer.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * An event type of a {@link BundleJfEventDomainInfo}, with a sample of its payload as JSON.
 */
@Value
@Builder
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundleJfEventTypeInfo {
    String id;
    String name;
    String description;
    /**
     * A plain string, so Jackson writes the JSON quoted rather than nested.
     */
    String payloadSample;
}
