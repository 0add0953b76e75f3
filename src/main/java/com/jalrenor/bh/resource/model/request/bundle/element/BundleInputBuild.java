/*
 * Snake_case build reference from a request that converts into the build model used by later
 * steps.
 */
package com.jalrenor.bh.resource.model.request.bundle.element;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundleInputBuild {
    String buildName;
    String buildNumber;
    String buildRepository;
    String buildStarted;
    /**
     * Primitive, so an absent flag means false.
     */
    boolean includeDependencies;

    /**
     * Copies all five fields one-for-one into a new model. Nothing is validated or defaulted along
     * the way, so null strings stay null.
     */
    @NonNull
    public BundleInputBuildModel toBundleInputBuildModel() {
        return BundleInputBuildModel.builder()
                .buildName(buildName)
                .buildNumber(buildNumber)
                .buildRepository(buildRepository)
                .buildStarted(buildStarted)
                .includeDependencies(includeDependencies)
                .build();
    }
}
