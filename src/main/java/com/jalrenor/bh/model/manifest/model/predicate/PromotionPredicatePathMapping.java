/*
 * Maps an input path to an output path, optionally per package type, and is deserialized through
 * its builder.
 */
package com.jalrenor.bh.model.manifest.model.predicate;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.NonNull;
import lombok.extern.jackson.Jacksonized;

@Builder
@Jacksonized
public record PromotionPredicatePathMapping(
        @NonNull String input,
        @NonNull String output,
        @Nullable String packageType
) {}
