/*
 * Describes an environment's repository groups and a flag for missing target repositories, read
 * from snake_case JSON through the nested Jackson-annotated Lombok builder.
 */
package com.jalrenor.bh.resource.model.response.util;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.jalrenor.bh.resource.model.response.util.element.BundleRepositoryGroup;

import java.util.List;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

/**
 * POJO class for the Bundle/Environment response.
 * This response contains the repository groups of the environment and whether target repositories are missing.
 */
@SuperBuilder
@Getter
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = BundleEnvironmentResponse.BundleEnvironmentResponseBuilderImpl.class)
public class BundleEnvironmentResponse {
    private final List<BundleRepositoryGroup> repositoryGroups;
    /**
     * A Boolean wrapper, so the flag stays null when the JSON omits it, which is distinct from an
     * explicit false; Lombok names its getter getIsMissingTargetRepositories, and the JSON key is
     * is_missing_target_repositories.
     */
    private final Boolean isMissingTargetRepositories;

    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    @SuppressWarnings("unused")
    static final class BundleEnvironmentResponseBuilderImpl extends BundleEnvironmentResponseBuilder<BundleEnvironmentResponse, BundleEnvironmentResponseBuilderImpl> {
        /**
         * Overridden so that Jackson's build step ends in the SuperBuilder constructor.
         */
        @Override
        public BundleEnvironmentResponse build() {
            return new BundleEnvironmentResponse(this);
        }
    }
}
