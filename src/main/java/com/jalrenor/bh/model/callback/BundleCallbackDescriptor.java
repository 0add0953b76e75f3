/*
 * Holds a callback read from snake_case JSON. Jackson fills the nested builder and then calls its
 * build method, which hands the builder to the Lombok-generated constructor, so every field is set
 * once and the object cannot change afterwards.
 */
package com.jalrenor.bh.model.callback;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.jalrenor.bh.model.enums.type.BundleCallbackType;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
@JsonDeserialize(builder = BundleCallbackDescriptor.BundleCallbackDescriptorBuilderImpl.class)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundleCallbackDescriptor {

    private final BundleCallbackType type;
    private final String subscription;
    private final String message;
    private final String created;
    private final Long createdMillis;

    /**
     * An empty prefix lets Jackson call builder methods named exactly like the fields, and the
     * naming strategy maps snake_case keys onto them, for example created_millis to createdMillis.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    static final class BundleCallbackDescriptorBuilderImpl extends BundleCallbackDescriptor.BundleCallbackDescriptorBuilder<BundleCallbackDescriptor, BundleCallbackDescriptorBuilderImpl> {

        /**
         * Jackson calls this last, after every key present in the JSON has been set, and absent
         * keys stay null.
         */
        @Override
        public BundleCallbackDescriptor build() {
            return new BundleCallbackDescriptor(this);
        }
    }

}
