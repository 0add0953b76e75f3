package com.jalrenor.bh.model.bundle.element;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputArtifactModel;

import java.util.List;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
@JsonDeserialize(builder = BundleInputArtifacts.BundleInputArtifactsBuilderImpl.class)
public class BundleInputArtifacts {

    private final List<BundleInputArtifactModel> artifacts;

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    static final class BundleInputArtifactsBuilderImpl extends BundleInputArtifactsBuilder<BundleInputArtifacts, BundleInputArtifactsBuilderImpl> {
        @Override
        protected BundleInputArtifactsBuilderImpl self() {
            return this;
        }

        @Override
        public BundleInputArtifacts build() {
            return new BundleInputArtifacts(this);
        }
    }
}
