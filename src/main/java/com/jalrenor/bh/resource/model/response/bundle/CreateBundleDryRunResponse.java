/*
 * Describes the JSON body for a dry-run bundle creation, extending the normal creation response
 * with an artifact list and a summary, all written with snake_case names. Each nested type is
 * rebuilt by Jackson through its Lombok builder, and artifacts can also be made directly from a
 * BundleSourceItem.
 */
package com.jalrenor.bh.resource.model.response.bundle;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.jalrenor.bh.acl.consumer.model.BundleSourceItem;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
@EqualsAndHashCode(callSuper = true)
@JsonDeserialize(builder = CreateBundleDryRunResponse.CreateBundleDryRunResponseBuilderImpl.class)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class CreateBundleDryRunResponse extends CreateBundleResponse {
    private final List<DryRunArtifactModel> artifacts;
    private final DryRunSummary summary;

    /**
     * Serialized as artifact_count and total_size; nothing here derives them from the artifact
     * list, so the builder keeps whatever values are set.
     */
    @Getter
    @Builder
    @EqualsAndHashCode
    @JsonDeserialize(builder = DryRunSummary.DryRunSummaryBuilder.class)
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class DryRunSummary {
        private final int artifactCount;
        private final long totalSize;

        @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
        @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
        public static class DryRunSummaryBuilder {
        }
    }

    @Data
    @Builder
    @AllArgsConstructor
    @JsonDeserialize(builder = DryRunArtifactModel.DryRunArtifactModelBuilder.class)
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class DryRunArtifactModel {
        private final String path;
        private final String sha256;
        private final String packageType;
        private final String packageName;
        private final String packageVersion;
        /**
         * Boxed, unlike totalSize, so an artifact with no known size holds null rather than 0.
         */
        private final Long size;

        public DryRunArtifactModel(@NonNull BundleSourceItem sourceItem) {
            this.path = sourceItem.getRepoPath();
            this.sha256 = sourceItem.getChecksum();
            this.packageType = sourceItem.getPackageType();
            this.packageName = sourceItem.getPackageName();
            this.packageVersion = sourceItem.getPackageVersion();
            this.size = sourceItem.getSize();
        }

        @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
        @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
        public static class DryRunArtifactModelBuilder {
        }
    }

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    static final class CreateBundleDryRunResponseBuilderImpl
            extends CreateBundleDryRunResponseBuilder<CreateBundleDryRunResponse, CreateBundleDryRunResponseBuilderImpl> {
        @Override
        public CreateBundleDryRunResponse build() {
            return new CreateBundleDryRunResponse(this);
        }
    }
}
