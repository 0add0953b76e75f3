/*
 * Carries a message with its creation time, read from snake_case JSON. Jackson populates the
 * nested builder, whose build method constructs the object in one step, and the fields are never
 * reassigned.
 */
package com.jalrenor.bh.model.message;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
@JsonDeserialize(builder = BundleMessageDescriptor.BundleMessageDescriptorBuilderImpl.class)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundleMessageDescriptor {

    private final String message;
    private final String created;
    /**
     * Read separately from created_millis, and nothing here checks that it agrees with created.
     */
    private final Long createdMillis;

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    static final class BundleMessageDescriptorBuilderImpl extends BundleMessageDescriptor.BundleMessageDescriptorBuilder<BundleMessageDescriptor, BundleMessageDescriptorBuilderImpl> {

        /**
         * Invoked by Jackson once all present keys are set, and missing ones stay null.
         */
        @Override
        public BundleMessageDescriptor build() {
            return new BundleMessageDescriptor(this);
        }
    }

}
