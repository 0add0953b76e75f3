package com.jalrenor.bh.model.environment;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.jalrenor.bh.model.enums.status.EventStatus;

import java.util.Map;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * An audit event of a bundle version: its status, time, message and context.
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundleAuditEvent {
    /**
     * toBuilder lets an event be copied with one field changed. JSON names are snake_case, and
     * created is held as text.
     */
    EventStatus status;
    String created;
    String message;
    Map<String, Object> context;
}
