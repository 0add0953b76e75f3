/*
 * Predicate entry for one artifact source item, holding its path and SHA-256 digest.
 */
package com.jalrenor.bh.model.manifest.model.predicate;

import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputArtifactModel;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class BundlePredicateSourceArtifact {
    String path;
    String sha256;

    /**
     * Copies only the path and digest from the request model. Lombok's NonNull check throws
     * NullPointerException on a null input before any copying.
     */
    @NonNull
    public static BundlePredicateSourceArtifact of(@NonNull BundleInputArtifactModel input) {
        return BundlePredicateSourceArtifact.builder()
                .path(input.getPath())
                .sha256(input.getSha256())
                .build();
    }
}
