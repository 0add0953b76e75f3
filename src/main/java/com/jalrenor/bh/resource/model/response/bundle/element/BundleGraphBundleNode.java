package com.jalrenor.bh.resource.model.response.bundle.element;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

/**
 * Represents a bundle node in the bundle graph.
 * @see BundleGraphNode
 */
@Getter
@SuperBuilder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = BundleGraphBundleNode.BundleGraphBundleNodeBuilderImpl.class)
public class BundleGraphBundleNode extends BundleGraphNode {
    /** The release status of the bundle node, if any. Serialized as {@code release_status}. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final String releaseStatus;

    /**
     * Builder implementation for {@link BundleGraphBundleNode}.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    static final class BundleGraphBundleNodeBuilderImpl
            extends BundleGraphBundleNodeBuilder<BundleGraphBundleNode, BundleGraphBundleNodeBuilderImpl> {
    }
}
