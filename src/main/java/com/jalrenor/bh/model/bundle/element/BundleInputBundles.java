/*
 * Wraps a list of release bundle entries so that Jackson can deserialize it through a Lombok
 * builder into an object that does not change after it is built.
 */
package com.jalrenor.bh.model.bundle.element;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
@JsonDeserialize(builder = BundleInputBundles.BundleInputBundlesBuilderImpl.class)
public class BundleInputBundles {

    /**
     * This is null when the JSON has no releaseBundles property, because the builder leaves unset
     * fields at their defaults.
     */
    private final List<BundleInputBundle> releaseBundles;

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    static final class BundleInputBundlesBuilderImpl extends BundleInputBundlesBuilder<BundleInputBundles, BundleInputBundlesBuilderImpl> {
        @Override
        public BundleInputBundles build() {
            return new BundleInputBundles(this);
        }
    }
}
