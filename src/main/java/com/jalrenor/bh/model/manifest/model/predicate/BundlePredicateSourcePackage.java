/*
 * Immutable, Jackson-deserializable record of a source package for a manifest predicate; of()
 * copies the four fields of an input package model one to one, and Lombok throws
 * NullPointerException if the input is null.
 */
package com.jalrenor.bh.model.manifest.model.predicate;

import com.jalrenor.bh.resource.model.request.bundle.element.BundleInputPackageModel;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class BundlePredicateSourcePackage {
    String packageName;
    String packageVersion;
    String packageType;
    String repositoryKey;

    @NonNull
    public static BundlePredicateSourcePackage of(@NonNull BundleInputPackageModel input) {
        return BundlePredicateSourcePackage.builder()
                .packageName(input.getPackageName())
                .packageVersion(input.getPackageVersion())
                .packageType(input.getPackageType())
                .repositoryKey(input.getRepositoryKey())
                .build();
    }
}
