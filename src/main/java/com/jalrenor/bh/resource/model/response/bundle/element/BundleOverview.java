/*
 * Pairs a label with a count, read from snake_case JSON through the Lombok super-builder. The
 * nested build() hands the builder to the generated constructor.
 */
package com.jalrenor.bh.resource.model.response.bundle.element;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;
import lombok.experimental.SuperBuilder;

@Getter
@FieldDefaults(level = AccessLevel.PRIVATE)
@SuperBuilder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = BundleOverview.BundleOverviewBuilderImpl.class)
public class BundleOverview {

    private final String label;

    /**
     * Primitive, so an absent count key yields 0.
     */
    private final int count;

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    static final class BundleOverviewBuilderImpl extends BundleOverviewBuilder<BundleOverview, BundleOverviewBuilderImpl> {

        /**
         * Supplies the concrete build step that the abstract super-builder leaves open. Jackson
         * calls it after all keys have been set.
         */
        @Override
        public BundleOverview build() {
            return new BundleOverview(this);
        }
    }
}
