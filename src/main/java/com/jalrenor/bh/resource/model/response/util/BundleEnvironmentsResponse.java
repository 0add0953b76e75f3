/*
 * Lists the names of available environments, deserialized from snake_case JSON with the same
 * builder pattern as the other responses.
 */
package com.jalrenor.bh.resource.model.response.util;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

/**
 * POJO class for the environments response.
 * This response contains the names of the available environments.
 */
@SuperBuilder
@Getter
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = BundleEnvironmentsResponse.BundleEnvironmentsResponseBuilderImpl.class)
public class BundleEnvironmentsResponse {
    /**
     * Read from the environments key; with no key the list stays null, while an empty JSON array
     * gives an empty list.
     */
    private final List<String> environments;

    /**
     * Jackson creates this class reflectively from the JsonDeserialize reference; the empty
     * withPrefix means the builder method for this field is environments(...).
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    @SuppressWarnings("unused")
    static final class BundleEnvironmentsResponseBuilderImpl extends BundleEnvironmentsResponseBuilder<BundleEnvironmentsResponse, BundleEnvironmentsResponseBuilderImpl> {
        @Override
        public BundleEnvironmentsResponse build() {
            return new BundleEnvironmentsResponse(this);
        }
    }
}
