/*
 * Adds an optional package id to a graph node. Its builder extends the parent builder, so one JSON
 * object fills both the inherited node fields and package_id. build() then returns the subclass
 * through the constructor that reads the builder.
 */
package com.jalrenor.bh.resource.model.response.bundle.element;

import com.fasterxml.jackson.annotation.JsonInclude;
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
@JsonDeserialize(builder = BundleGraphReleasableNode.BundleGraphReleasableNodeBuilderImpl.class)
public class BundleGraphReleasableNode extends BundleGraphNode {

    /**
     * On serialization the package_id key is left out entirely when the value is null, rather than
     * written as null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final String packageId;

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    static final class BundleGraphReleasableNodeBuilderImpl extends BundleGraphReleasableNodeBuilder<BundleGraphReleasableNode, BundleGraphReleasableNodeBuilderImpl> {

        @Override
        public BundleGraphReleasableNode build() {
            return new BundleGraphReleasableNode(this);
        }
    }
}
