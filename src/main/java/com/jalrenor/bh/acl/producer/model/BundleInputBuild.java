/*
 * Holds one build reference read from JSON and converts it into the request-side
 * BundleInputBuildModel. Jackson calls the builder methods named after each field and then
 * build(), so an instance does not change once it is created.
 */
package com.jalrenor.bh.acl.producer.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputBuildModel;

import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
@JsonDeserialize(builder = BundleInputBuild.BundleInputBuildBuilderImpl.class)
public class BundleInputBuild {

    private final String buildName;
    private final String buildNumber;
    private final String buildRepo;
    private final String buildStarted;
    /**
     * A primitive, so JSON without this property yields false rather than null.
     */
    private final boolean includeDependencies;
    private final String projectKey;

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    static final class BundleInputBuildBuilderImpl extends BundleInputBuildBuilder<BundleInputBuild, BundleInputBuildBuilderImpl> {
    }

    @NonNull
    public BundleInputBuildModel toBundleInputBuildModel() {
        // buildRepo is passed to buildRepository, and the other copied names match one to one.
        return BundleInputBuildModel.builder()
                .buildName(buildName)
                .buildNumber(buildNumber)
                .buildRepository(buildRepo)
                .buildStarted(buildStarted)
                .includeDependencies(includeDependencies)
                .build();
    }
}
