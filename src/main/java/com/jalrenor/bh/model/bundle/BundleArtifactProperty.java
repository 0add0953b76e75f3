/*
 * A single key with its list of values, convertible to and from BundleItemProperty and buildable
 * from a map of keys to value collections.
 */
package com.jalrenor.bh.model.bundle;

import com.jalrenor.bh.acl.consumer.model.BundleItemProperty;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * A property of a bundle artifact: a key with its values.
 */
@Value
@Builder
@Jacksonized
public class BundleArtifactProperty {
    String key;
    List<String> values;

    @NonNull
    public static BundleArtifactProperty from(@NonNull String key, @NonNull List<String> values) {
        return BundleArtifactProperty.builder().key(key).values(values).build();
    }

    /**
     * One property per map entry, in the map's iteration order; List.copyOf snapshots each
     * collection and throws on a null value, and the returned list is unmodifiable.
     */
    @NonNull
    public static List<BundleArtifactProperty> from(@NonNull Map<String, ? extends Collection<String>> properties) {
        return properties.entrySet().stream()
                .map(entry -> from(entry.getKey(), List.copyOf(entry.getValue())))
                .toList();
    }

    /**
     * Passes the item's values list straight through; unlike the map overload it does not copy it.
     */
    @NonNull
    public static BundleArtifactProperty fromItemProperty(@NonNull BundleItemProperty property) {
        return from(property.getKey(), property.getValues());
    }

    /**
     * Inverse of fromItemProperty: builds an item property with the same key and values.
     */
    @NonNull
    public BundleItemProperty toItemProperty() {
        return BundleItemProperty.builder().key(key).values(values).build();
    }
}
