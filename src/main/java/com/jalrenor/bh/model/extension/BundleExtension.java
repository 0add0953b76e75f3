/*
 * Holds an extension read from snake_case JSON through the nested builder. Its build method passes
 * the builder to the Lombok-generated constructor, which yields an object whose fields are never
 * reassigned.
 */
package com.jalrenor.bh.model.extension;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Map;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
@JsonDeserialize(builder = BundleExtension.BundleExtensionBuilderImpl.class)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundleExtension {

    /**
     * Declared with wildcard types, so Jackson keeps whatever JSON object arrives under the
     * payload key without mapping it to a class.
     */
    private final Map<?, ?> payload;
    /**
     * Read from the release_bundle_checksum key, and stays null when that key is absent.
     */
    private final String releaseBundleChecksum;

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    static final class BundleExtensionBuilderImpl extends BundleExtensionBuilder<BundleExtension, BundleExtensionBuilderImpl> {
        @Override
        public BundleExtension build() {
            return new BundleExtension(this);
        }
    }

}
