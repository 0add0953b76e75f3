/*
 * Immutable Jackson model for a bundle extension response, read from snake_case JSON through a
 * Lombok builder so its fields can stay final.
 */
package com.jalrenor.bh.resource.model.response.extension;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Map;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@JsonNaming(value = PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = BundleExtensionModel.BundleExtensionModelBuilderImpl.class)
@SuperBuilder
@Getter
public class BundleExtensionModel {

    /**
     * Wildcard map, so any JSON object is kept without a fixed schema.
     */
    private final Map<?, ?> predicate;

    private final String releaseBundleChecksum;

    /**
     * Empty prefix makes Jackson call builder methods named exactly like the fields, then build().
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    static final class BundleExtensionModelBuilderImpl extends BundleExtensionModel.BundleExtensionModelBuilder<BundleExtensionModel, BundleExtensionModelBuilderImpl> {
    }

}
