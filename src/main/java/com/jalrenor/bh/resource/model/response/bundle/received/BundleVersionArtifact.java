/*
 * Immutable JSON element for one artifact of a received bundle version.
 */
package com.jalrenor.bh.resource.model.response.bundle.received;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.LinkedHashMap;
import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundleVersionArtifact {
    String artifactName;
    String path;
    String packageType;
    String checksum;
    long size;
    /**
     * Each property stays a generic map; Jackson fills a LinkedHashMap, so keys keep their JSON
     * order.
     */
    List<LinkedHashMap<String, Object>> properties;
}
