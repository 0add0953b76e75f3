/*
 * Represents an existence-check response holding one Boolean flag. Jackson builds it through the
 * nested builder, and build() hands that builder to the constructor, so code that creates
 * responses and JSON deserialization share one path.
 */
package com.jalrenor.bh.resource.model.response.common;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

/**
 * Data model for existence check responses.
 *
 * <p>Response structure:
 * <pre>
 * {
 *   "exists": true
 * }
 * </pre>
 */
@SuperBuilder
@Getter
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = GetExistsResponse.GetExistsResponseBuilderImpl.class)
public class GetExistsResponse {

    /**
     * Flag indicating whether the requested item exists.
     */
    private final Boolean exists;

    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    static final class GetExistsResponseBuilderImpl extends GetExistsResponseBuilder<GetExistsResponse, GetExistsResponseBuilderImpl> {
        @Override
        public GetExistsResponse build() {
            return new GetExistsResponse(this);
        }
    }
}
