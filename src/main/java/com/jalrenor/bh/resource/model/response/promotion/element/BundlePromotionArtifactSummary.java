/*
 * Summarises one promotion of a release bundle as an immutable value with generated getters,
 * equality and toString, deserialized from snake_case JSON through its Lombok builder.
 */
package com.jalrenor.bh.resource.model.response.promotion.element;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = BundlePromotionArtifactSummary.BundlePromotionArtifactSummaryBuilder.class)
public class BundlePromotionArtifactSummary {

  String repositoryKey;
  String releaseBundleName;
  String releaseBundleVersion;
  String environment;
  String stage;
  String created;
  Long createdMillis;
  String createdBy;
  String projectKey;

  /**
   * Left empty so that Lombok fills in the setters and build(). The annotations here let Jackson
   * match keys like repository_key to the unprefixed repositoryKey(...) setter.
   */
  @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
  @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
  public static class BundlePromotionArtifactSummaryBuilder {}

}
