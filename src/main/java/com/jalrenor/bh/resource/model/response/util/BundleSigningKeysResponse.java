/*
 * Wraps the configured signing keys, each a BundleSigningKey element, read from a snake_case JSON
 * object under signing_keys through a Lombok builder.
 */
package com.jalrenor.bh.resource.model.response.util;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.jalrenor.bh.resource.model.response.util.element.BundleSigningKey;

import java.util.List;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

/**
 * POJO class for the signing keys response.
 * This response contains the configured signing keys.
 */
@SuperBuilder
@Getter
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = BundleSigningKeysResponse.BundleSigningKeysResponseBuilderImpl.class)
public class BundleSigningKeysResponse {
    /**
     * Jackson fills this list from the signing_keys key, converting each array entry into a
     * BundleSigningKey using that type's own mapping; the order follows the JSON array.
     */
    private final List<BundleSigningKey> signingKeys;

    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    @SuppressWarnings("unused")
    static final class BundleSigningKeysResponseBuilderImpl extends BundleSigningKeysResponseBuilder<BundleSigningKeysResponse, BundleSigningKeysResponseBuilderImpl> {
        @Override
        public BundleSigningKeysResponse build() {
            // Returns a new instance from the builder's current values; calling it again gives a
            // separate object.
            return new BundleSigningKeysResponse(this);
        }
    }
}
