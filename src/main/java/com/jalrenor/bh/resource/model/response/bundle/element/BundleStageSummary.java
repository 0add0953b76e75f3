/*
 * Immutable JSON element for one stage on the stages board: its label, display name, project name
 * and the bundle versions currently on it.
 */
package com.jalrenor.bh.resource.model.response.bundle.element;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.jalrenor.bh.model.environment.BundleVersionOnStage;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundleStageSummary {
    String label;
    String stageDisplayName;
    String projectName;
    List<BundleVersionOnStage> versions;
}
