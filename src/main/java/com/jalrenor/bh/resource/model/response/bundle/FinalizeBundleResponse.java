/*
 * Carries the outcome of finalizing a release bundle version: repository key, name, version and
 * the updated time as a string. Jackson deserializes snake_case JSON by calling the concrete
 * builder's field-named setters and then build(), which passes the builder to the constructor
 * Lombok generates.
 */
package com.jalrenor.bh.resource.model.response.bundle;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
@JsonDeserialize(builder = FinalizeBundleResponse.FinalizeBundleResponseBuilderImpl.class)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class FinalizeBundleResponse {
    private final String repositoryKey;
    private final String releaseBundleName;
    private final String releaseBundleVersion;
    /**
     * The time is kept as raw text, and nothing here parses or checks its format.
     */
    private final String updated;

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    static final class FinalizeBundleResponseBuilderImpl extends FinalizeBundleResponseBuilder<FinalizeBundleResponse, FinalizeBundleResponseBuilderImpl> {
        @Override
        public FinalizeBundleResponse build() {
            return new FinalizeBundleResponse(this);
        }
    }
}
