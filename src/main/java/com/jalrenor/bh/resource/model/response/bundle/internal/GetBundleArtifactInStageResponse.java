package com.jalrenor.bh.resource.model.response.bundle.internal;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.annotation.Nullable;

import java.util.List;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Builder
@Value
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class GetBundleArtifactInStageResponse {
    @Nullable
    String sha256; // The sha256 checksum of the artifact

    /**
     * Lombok adds a null check, so building, or reading JSON without this field, throws
     * NullPointerException.
     */
    @NonNull
    List<String> promotedRepoPaths; // A list of repo paths that the artifact was promoted to
}
