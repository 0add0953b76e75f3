/*
 * One lifecycle category and its list of stages, mapped from snake_case JSON keys and buildable
 * through Lombok.
 */
package com.jalrenor.bh.http.model.response.lifecycle;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Builder;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Builder
public record LifecycleCategory(String category, List<LifecycleStage> stages) {
}
