/*
 * Describes the source of a bundle's content: an aql string, a list of builds and a list of
 * release bundles. Jackson reads it from snake_case JSON, such as release_bundles, by way of the
 * builder below.
 */
package com.jalrenor.bh.resource.model.response.bundle.descriptor;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputBuildModel;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputBundleModel;

import java.util.List;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@SuperBuilder
@JsonDeserialize(builder = BundleSourceModel.BundleSourceModelBuilderImpl.class)
@Getter
public class BundleSourceModel {

    /**
     * When serialized, aql is left out while null; the two lists carry no such annotation.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final String aql;
    private final List<BundleInputBuildModel> builds;
    private final List<BundleInputBundleModel> releaseBundles;

    /**
     * Snake_case naming is needed on the builder as well as the class, because Jackson takes its
     * property names from the builder while deserializing.
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    static final class BundleSourceModelBuilderImpl extends BundleSourceModelBuilder<BundleSourceModel, BundleSourceModelBuilderImpl> {

    }
}
