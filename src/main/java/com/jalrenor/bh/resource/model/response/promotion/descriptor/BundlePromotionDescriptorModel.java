/*
 * Holds one bundle promotion response in final fields that are read through getters and compared
 * by value, and is created from JSON through a Lombok super-builder. Jackson calls the builder's
 * field-named setters for snake_case keys, such as created_by to createdBy, then build(). Each
 * element of artifacts is built the same way through TargetItemDescriptorModel's builder.
 */
package com.jalrenor.bh.resource.model.response.promotion.descriptor;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;

/** The model class represents the descriptor of the bundle promotion response. */
@Getter
@EqualsAndHashCode
@SuperBuilder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = BundlePromotionDescriptorModel.BundlePromotionDescriptorModelBuilderImpl.class)
public class BundlePromotionDescriptorModel {

  private final String environment;
  private final String stage;
  private final String createdBy;
  private final String created;
  private final Long createdMillis;
  private final List<TargetItemDescriptorModel> artifacts;

  /**
   * Jackson reads these annotations from the builder, not the model, so the snake_case naming is
   * repeated here, and the empty prefix matches Lombok's unprefixed setter names.
   */
  @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
  @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
  static final class BundlePromotionDescriptorModelBuilderImpl
    extends BundlePromotionDescriptorModelBuilder<BundlePromotionDescriptorModel, BundlePromotionDescriptorModelBuilderImpl> {

    @Override
    public BundlePromotionDescriptorModel build() {
      return new BundlePromotionDescriptorModel(this);
    }
  }

}
