/*
 * Immutable bundle description, created through its builder and read by Jackson through that
 * builder with snake_case names, so schemaVersion maps to schema_version. It holds the item list
 * and the source those items came from.
 */
package com.jalrenor.bh.model.bundle;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

/**
 * Bundle descriptor schema.
 */
@Jacksonized
@SuperBuilder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Getter
public class BundleDescriptor {
    private final String schemaVersion;
    private final String serviceId;
    private final String createdBy;
    private final String created;
    private final Long createdMillis;
    private final List<BundleItemDescriptor> artifacts;
    private final List<String> checkedWebhooks;
    private final BundleSource source;
}
