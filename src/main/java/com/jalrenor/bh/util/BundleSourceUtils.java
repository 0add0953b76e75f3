package com.jalrenor.bh.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.jalrenor.bh.model.manifest.model.predicate.BundlePredicateSource;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Objects;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

@UtilityClass
public class BundleSourceUtils {
    /**
     * A single shared type reference keeps the List element type for deserialization.
     */
    private static final TypeReference<List<BundlePredicateSource>> SOURCES_TYPE_REF =
            new TypeReference<>() {};

    /**
     * Parse bundle sources from JSON. For syntax reference, see {@link BundlePredicateSource}
     * Only distinct sources are returned.
     *
     * @param sourcesJson in JSON format.
     * @return parsed bundle sources.
     */
    @NonNull
    public static List<BundlePredicateSource> parseBundleSources(@Nullable String sourcesJson) {
        // A null input returns an empty list without any parsing.
        if (Objects.isNull(sourcesJson)) {
            return List.of();
        }
        byte[] input = sourcesJson.getBytes();
        // distinct() uses BundlePredicateSource.equals and keeps the first of each duplicate in
        // input order.
        var sources = BundleJsonUtils.readCamelCase(input, SOURCES_TYPE_REF);
        // Filter out duplicate sources
        return sources.stream().distinct().toList();
    }
}
