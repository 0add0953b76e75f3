/*
 * Immutable response model for a bundle source that is another release bundle. It carries that
 * bundle's name, version, repository key and an application flag, and always reports the
 * RELEASE_BUNDLES source type.
 */
package com.jalrenor.bh.resource.model.response.bundle.internal.contentview;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.jalrenor.bh.model.enums.type.BundleSourceType;
import com.jalrenor.bh.resource.model.response.bundle.internal.contentview.base.BundleSourceModel;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

@Value
@Builder
@JsonDeserialize(builder = BundleSourceBundleModel.BundleSourceBundleModelBuilder.class)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundleSourceBundleModel implements BundleSourceModel {

  String releaseBundleName;
  String releaseBundleVersion;
  String repositoryKey;
  /**
   * Boxed Boolean, so an absent flag stays null instead of defaulting to false.
   */
  Boolean application;

  @NonNull
  @Override
  public BundleSourceType getSourceType() {
    return BundleSourceType.RELEASE_BUNDLES;
  }

  /**
   * Builder naming mirrors the class, so keys like release_bundle_version reach the matching
   * builder setter.
   */
  @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
  @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
  public static class BundleSourceBundleModelBuilder {
  }
}
