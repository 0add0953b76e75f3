/*
 * Identifies a release bundle by name and version plus repository and project keys, and converts
 * it into a BundleInputBundleModel. Jackson builds it through the Lombok builder. Only the two
 * keys are non-final, so Lombok gives public setters to just those, and they can be changed after
 * deserialization. The name and version stay fixed from build time.
 */
package com.jalrenor.bh.resource.model.request.bundle.element;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.jalrenor.bh.context.BundleVersionContext;
import com.jalrenor.bh.context.ProjectRepositoryContext;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
@Setter(AccessLevel.PUBLIC)
@JsonDeserialize(builder = BundleInputBundle.BundleInputBundleBuilderImpl.class)
public class BundleInputBundle implements BundleVersionContext, ProjectRepositoryContext {

    private String repositoryKey;
    private String projectKey;
    private final String releaseBundleName;
    private final String releaseBundleVersion;

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    static final class BundleInputBundleBuilderImpl extends BundleInputBundleBuilder<BundleInputBundle, BundleInputBundleBuilderImpl> {
        @Override
        public BundleInputBundle build() {
            return new BundleInputBundle(this);
        }
    }

    @NonNull
    public BundleInputBundleModel toBundleInputBundleModel() {
        // The conversion reads the current field values, so calls to setRepositoryKey or
        // setProjectKey show up in the model only if they are made before this call.
        return BundleInputBundleModel.builder()
                .repositoryKey(repositoryKey)
                .projectKey(projectKey)
                .releaseBundleName(releaseBundleName)
                .releaseBundleVersion(releaseBundleVersion)
                .build();
    }
}
