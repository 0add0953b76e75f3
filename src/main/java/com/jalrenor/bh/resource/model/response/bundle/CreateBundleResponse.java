/*
 * Models the JSON body returned when a bundle is created. Lombok's super-builder builds it and is
 * extended by the dry-run response, and Jackson rebuilds it through a concrete builder subclass.
 */
package com.jalrenor.bh.resource.model.response.bundle;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
@EqualsAndHashCode
@JsonDeserialize(builder = CreateBundleResponse.CreateBundleResponseBuilderImpl.class)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class CreateBundleResponse {
    private final String repositoryKey;
    private final String releaseBundleName;
    private final String releaseBundleVersion;
    private final boolean draft;
    private final String created;
    /**
     * Left out of the JSON when null or empty, so an untagged bundle has no tag key.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final String tag;

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    static final class CreateBundleResponseBuilderImpl extends CreateBundleResponseBuilder<CreateBundleResponse, CreateBundleResponseBuilderImpl> {
        @Override
        public CreateBundleResponse build() {
            return new CreateBundleResponse(this);
        }
    }
}
