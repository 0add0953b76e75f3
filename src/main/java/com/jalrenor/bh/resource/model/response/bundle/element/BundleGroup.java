/*
 * Holds one release-bundle group summary read from snake_case JSON. Jackson fills the Lombok
 * super-builder, whose nested build() calls the builder-taking constructor. All fields are final
 * and exposed only through generated getters.
 */
package com.jalrenor.bh.resource.model.response.bundle.element;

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
@JsonDeserialize(builder = BundleGroup.BundleGroupBuilderImpl.class)
public class BundleGroup {

    private final String repositoryKey;

    private final String projectKey;

    private final String projectName;

    private final String serviceId;

    /**
     * Kept as the raw JSON string; no date parsing happens here.
     */
    private final String created;

    private final String releaseBundleName;

    /**
     * This and the other primitives default to false or 0 when their keys are missing from the
     * JSON.
     */
    private final boolean draft;

    private final String releaseBundleVersionLatest;

    private final int releaseBundleVersionsCount;

    /**
     * Snake_case naming on the builder maps keys such as release_bundle_versions_count onto the
     * unprefixed builder method releaseBundleVersionsCount.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    static final class BundleGroupBuilderImpl extends BundleGroupBuilder<BundleGroup, BundleGroup.BundleGroupBuilderImpl> {

        @Override
        public BundleGroup build() {
            return new BundleGroup(this);
        }
    }
}
