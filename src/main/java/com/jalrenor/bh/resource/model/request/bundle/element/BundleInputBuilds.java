/*
 * Wraps a list of build entries from JSON into a holder that the Lombok builder creates.
 */
package com.jalrenor.bh.resource.model.request.bundle.element;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
@JsonDeserialize(builder = BundleInputBuilds.BundleInputBuildsBuilderImpl.class)
public class BundleInputBuilds {

    /**
     * There is no import, so BundleInputBuild here means the class in this package. Each element
     * goes through that class's builder, and a missing property leaves the list null.
     */
    private final List<BundleInputBuild> builds;

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    static final class BundleInputBuildsBuilderImpl extends BundleInputBuildsBuilder<BundleInputBuilds, BundleInputBuildsBuilderImpl> {
        @Override
        public BundleInputBuilds build() {
            return new BundleInputBuilds(this);
        }
    }
}
