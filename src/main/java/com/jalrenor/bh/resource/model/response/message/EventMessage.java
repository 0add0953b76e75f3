package com.jalrenor.bh.resource.model.response.message;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Value;

/** A message of an event (e.g. the error of a failed operation). */
@Value
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class EventMessage {
    String text;
}
