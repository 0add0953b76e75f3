/*
 * Describes one item in a promotion's artifacts list as immutable strings with value-based
 * equality, read through getters. Jackson fills it from snake_case JSON keys, such as
 * package_version, through the Lombok super-builder declared below, and keys absent from the JSON
 * leave their fields null.
 */
package com.jalrenor.bh.resource.model.response.promotion.descriptor;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;

/** The model class represents artifacts property of the BundlePromotionDescriptorModel. An item within the promotion's content. */
@Getter
@EqualsAndHashCode
@SuperBuilder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = TargetItemDescriptorModel.TargetItemDescriptorModelBuilderImpl.class)
public class TargetItemDescriptorModel {

  private final String path;
  private final String checksum;
  private final String packageType;
  private final String packageName;
  private final String packageVersion;

  @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
  @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
  static final class TargetItemDescriptorModelBuilderImpl
    extends TargetItemDescriptorModelBuilder<TargetItemDescriptorModel, TargetItemDescriptorModelBuilderImpl> {

    @Override
    public TargetItemDescriptorModel build() {
      // Passes the builder's collected values to the constructor that Lombok generates for the
      // super-builder, and that constructor copies them into the final fields.
      return new TargetItemDescriptorModel(this);
    }
  }

}
