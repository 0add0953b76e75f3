/*
 * Wraps a list of artifact entries, deserialized from JSON, into a holder that does not change
 * after it is built.
 */
package com.jalrenor.bh.resource.model.request.bundle.element;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
@JsonDeserialize(builder = BundleInputArtifacts.BundleInputArtifactsBuilderImpl.class)
public class BundleInputArtifacts {

    /**
     * Each element is read through BundleInputArtifact's own builder. The field is null when the
     * JSON has no artifacts property.
     */
    private final List<BundleInputArtifact> artifacts;

    /**
     * The empty withPrefix lets Jackson map the artifacts property to the artifacts(...) builder
     * method.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    static final class BundleInputArtifactsBuilderImpl extends BundleInputArtifactsBuilder<BundleInputArtifacts, BundleInputArtifactsBuilderImpl> {
        @Override
        public BundleInputArtifacts build() {
            return new BundleInputArtifacts(this);
        }
    }
}
