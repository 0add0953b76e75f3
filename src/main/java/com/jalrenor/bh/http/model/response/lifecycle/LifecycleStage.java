/*
 * One lifecycle stage, a name and a scope, mapped from snake_case JSON keys with a Lombok builder.
 */
package com.jalrenor.bh.http.model.response.lifecycle;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Builder
public record LifecycleStage(String name, String scope) {
}
