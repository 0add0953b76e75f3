/*
 * Immutable record of a source release bundle for a manifest predicate, created through the Lombok
 * builder (which Jackson also uses to deserialize) or through of(), which copies an input bundle
 * model and adds a caller-supplied digest.
 */
package com.jalrenor.bh.model.manifest.model.predicate;

import com.jalrenor.bh.model.enums.bundle.BundleOrigin;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputBundleModel;
import com.jalrenor.bh.util.BundleProjectUtils;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
@AllArgsConstructor
public class BundlePredicateSourceBundle {
    BundleOrigin origin;
    String releaseBundleName;
    String releaseBundleVersion;
    String repositoryKey;
    String projectKey;

    String sha256;

    @NonNull
    public static BundlePredicateSourceBundle of(@NonNull BundleInputBundleModel bundle, @NonNull String sha256) {
        // Throws NullPointerException when the repository key is null, before anything is built,
        // because the project key below is derived from it; Lombok's @NonNull checks cover only
        // the two parameters.
        Objects.requireNonNull(bundle.getRepositoryKey());
        return BundlePredicateSourceBundle.builder()
                .origin(bundle.getOrigin())
                .releaseBundleName(bundle.getReleaseBundleName())
                .releaseBundleVersion(bundle.getReleaseBundleVersion())
                .repositoryKey(bundle.getRepositoryKey())
                .projectKey(BundleProjectUtils.extractProjectKey(bundle.getRepositoryKey()))
                .sha256(sha256)
                .build();
    }
}
