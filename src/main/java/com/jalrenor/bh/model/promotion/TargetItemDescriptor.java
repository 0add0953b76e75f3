/*
 * Describes one artifact in a promotion by path, checksum and package type. Jackson reads it from
 * snake_case JSON through the nested builder, whose build method calls the Lombok-generated
 * constructor.
 */
package com.jalrenor.bh.model.promotion;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
@JsonDeserialize(builder = TargetItemDescriptor.TargetItemDescriptorBuilderImpl.class)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class TargetItemDescriptor {

    private final String path;
    private final String checksum;
    /**
     * Read from the package_type key through the snake_case strategy.
     */
    private final String packageType;

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    static final class TargetItemDescriptorBuilderImpl extends TargetItemDescriptor.TargetItemDescriptorBuilder<TargetItemDescriptor, TargetItemDescriptorBuilderImpl> {

        /**
         * Called by Jackson after keys are set, and absent ones leave fields null.
         */
        @Override
        public TargetItemDescriptor build() {
            return new TargetItemDescriptor(this);
        }
    }

}
