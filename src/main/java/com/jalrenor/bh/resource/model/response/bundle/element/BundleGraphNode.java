/*
 * Models one node of a bundle graph read from snake_case JSON. Jackson fills the Lombok
 * super-builder, and its nested build() passes the builder to the generated constructor. Nodes
 * nest recursively through nodes and carry evidence entries, and the releasable-node subclass
 * extends the same builder chain.
 */
package com.jalrenor.bh.resource.model.response.bundle.element;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;
import lombok.experimental.SuperBuilder;

@Getter
@FieldDefaults(level = AccessLevel.PRIVATE)
@SuperBuilder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = BundleGraphNode.BundleGraphNodeBuilderImpl.class)
public class BundleGraphNode {

    private final String type;

    private final String name;

    private final String version;

    /**
     * Primitive, so a JSON object with no draft key reads as false.
     */
    private final boolean draft;

    private final String repository;

    /**
     * Boxed, so it stays null when created_millis is absent.
     */
    private final Long createdMillis;

    /**
     * The only field with a setter, so the children can be replaced after the node is built.
     */
    @Setter
    private List<BundleGraphNode> nodes; // Child nodes

    private List<BundleGraphEvidence> evidence;

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    static final class BundleGraphNodeBuilderImpl extends BundleGraphNodeBuilder<BundleGraphNode, BundleGraphNodeBuilderImpl> {

        @Override
        public BundleGraphNode build() {
            return new BundleGraphNode(this);
        }
    }
}
