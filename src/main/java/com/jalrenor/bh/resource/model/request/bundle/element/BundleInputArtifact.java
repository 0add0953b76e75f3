/*
 * Describes one artifact by its path and SHA-256 digest. Jackson builds it through the Lombok
 * builder, whose methods carry the bare field names.
 */
package com.jalrenor.bh.resource.model.request.bundle.element;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
@JsonDeserialize(builder = BundleInputArtifact.BundleInputArtifactBuilderImpl.class)
public class BundleInputArtifact {

    private final String path;
    /**
     * Holds the string exactly as given in JSON, and no format or length check is made here.
     */
    private final String sha256;

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    static final class BundleInputArtifactBuilderImpl extends BundleInputArtifactBuilder<BundleInputArtifact, BundleInputArtifactBuilderImpl> {
        @Override
        public BundleInputArtifact build() {
            return new BundleInputArtifact(this);
        }
    }
}
