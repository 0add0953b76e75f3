package com.jalrenor.bh.model.manifest.model.resource;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * An in-toto resource descriptor: a subject (or provenance entry) of a statement.
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
public class ResourceDescriptor {
    String uri;
    /**
     * Both may be null when absent from the JSON, but BundleManifest.toArtifact needs both.
     */
    Digest digest;
    ResourceAnnotations annotations;
}
