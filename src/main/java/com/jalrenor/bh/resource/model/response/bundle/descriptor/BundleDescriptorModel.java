/*
 * Immutable release bundle descriptor (creator, draft flag, creation time, artifacts) read from
 * snake_case JSON through its Lombok builder.
 */
package com.jalrenor.bh.resource.model.response.bundle.descriptor;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/**
 * toBuilder allows copy-and-change, e.g. descriptor.toBuilder().draft(false).build() leaves the
 * other fields equal.
 */
@Value
@Builder(toBuilder = true)
@AllArgsConstructor
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = BundleDescriptorModel.BundleDescriptorModelBuilder.class)
public class BundleDescriptorModel {
    String serviceId;
    String createdBy;
    /**
     * Boxed fields stay null when their JSON key is absent: with no draft key, draft is null, not
     * false.
     */
    Boolean draft;
    String created;
    Long createdMillis;
    Integer totalArtifactsCount;
    List<BundleItemDescriptorModel> artifacts;

    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "")
    public static class BundleDescriptorModelBuilder {
    }
}
