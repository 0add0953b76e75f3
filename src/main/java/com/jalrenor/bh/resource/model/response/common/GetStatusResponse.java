/*
 * Represents a status response made of a status string and optional event messages, read and
 * written as snake_case JSON. Deserialization goes through the nested builder, whose build() hands
 * its values to the constructor. When serialized, the messages key is left out if the list is null
 * or empty, so readers must treat a missing key as having no messages.
 */
package com.jalrenor.bh.resource.model.response.common;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.jalrenor.bh.resource.model.response.message.EventMessage;

import java.util.List;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

/**
 * Data model for status responses.
 *
 * <p>Response structure:
 * <pre>
 * {
 *   "status": "...",
 *   "messages": [...]
 * }
 * </pre>
 */
@SuperBuilder
@Getter
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = GetStatusResponse.GetStatusResponseBuilderImpl.class)
public class GetStatusResponse {

    /**
     * Current status of the operation.
     */
    private final String status;

    /**
     * List of status messages if available.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final List<EventMessage> messages;

    /**
     * The naming strategy is repeated on the builder because Jackson looks up builder methods by
     * the JSON key; here the keys "status" and "messages" stay as they are.
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    static final class GetStatusResponseBuilderImpl extends GetStatusResponseBuilder<GetStatusResponse, GetStatusResponseBuilderImpl> {
        @Override
        public GetStatusResponse build() {
            // Relies on the constructor that @SuperBuilder generates, which takes this builder and
            // copies the status and message list into the final fields.
            return new GetStatusResponse(this);
        }
    }
}
