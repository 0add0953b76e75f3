package com.jalrenor.bh.resource.model.request.bundle;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/** Create bundle request of the older create pipeline, with a single source of type T. */
@Value
@Builder
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class CreateBundleRequest<T> {
    T source;
    /**
     * A primitive, so an absent skip_docker_manifest_resolution reads as false.
     */
    boolean skipDockerManifestResolution;
}
