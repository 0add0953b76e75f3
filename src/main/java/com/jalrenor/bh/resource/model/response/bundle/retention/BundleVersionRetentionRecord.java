package com.jalrenor.bh.resource.model.response.bundle.retention;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/** A release bundle version matching the retention filters, with the environments it was promoted to. */
@Value
@Builder
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundleVersionRetentionRecord {
    String releaseBundleVersion;
    String created;
    /**
     * Environment names only, as plain strings. The list keeps the order it was given.
     */
    List<String> promotedEnvironments;
}
