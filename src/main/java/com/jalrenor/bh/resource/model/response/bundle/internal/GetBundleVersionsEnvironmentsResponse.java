/*
 * Read-only JSON response holding a list of bundle stage summaries and an integer total, both
 * mapped to snake_case keys. Jackson deserializes it through the concrete @SuperBuilder builder
 * declared below.
 */
package com.jalrenor.bh.resource.model.response.bundle.internal;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.jalrenor.bh.resource.model.response.bundle.element.BundleStageSummary;

import java.util.List;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = GetBundleVersionsEnvironmentsResponse.GetBundleVersionsEnvironmentsResponseBuilderImpl.class)
public class GetBundleVersionsEnvironmentsResponse {
    private final List<BundleStageSummary> environments;
    /**
     * total is set on its own from the input, and nothing here ties it to the size of
     * environments.
     */
    private final int total;

    // Declared explicitly so Jackson can use the @SuperBuilder builder for deserialization
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    static final class GetBundleVersionsEnvironmentsResponseBuilderImpl extends GetBundleVersionsEnvironmentsResponseBuilder<GetBundleVersionsEnvironmentsResponse, GetBundleVersionsEnvironmentsResponseBuilderImpl> {

        @Override
        public GetBundleVersionsEnvironmentsResponse build() {
            return new GetBundleVersionsEnvironmentsResponse(this);
        }
    }
}
