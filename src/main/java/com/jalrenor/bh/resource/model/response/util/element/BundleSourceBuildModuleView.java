/*
 * Immutable JSON view of one build module, giving included and total counts for its artifacts and
 * dependencies alongside the file lists themselves.
 */
package com.jalrenor.bh.resource.model.response.util.element;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundleSourceBuildModuleView {
    String id;
    String type;
    Integer artifactsIncluded;
    Integer artifactsTotal;
    Integer dependenciesIncluded;
    Integer dependenciesTotal;
    List<BundleSourceBuildFileView> artifacts;
    List<BundleSourceBuildFileView> dependencies;
}
