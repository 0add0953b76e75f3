/*
 * Immutable lifecycle response for a project, with its release stage and categories, read by
 * Jackson from snake_case keys such as project_key and buildable through Lombok.
 */
package com.jalrenor.bh.http.model.response;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.jalrenor.bh.http.model.response.lifecycle.LifecycleCategory;

import java.util.List;

import lombok.Builder;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Builder
public record GetLifecycleResponse(String projectKey,
                                   String releaseStage,
                                   List<LifecycleCategory> categories) {
}
