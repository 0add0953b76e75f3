/*
 * Immutable holder of a single package type string, built through a Lombok builder that Jackson
 * also uses to read it from JSON.
 */
package com.jalrenor.bh.model.extension;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@JsonDeserialize(builder = BundleExtensionAnnotation.BundleExtensionAnnotationBuilderImpl.class)
@Getter
public class BundleExtensionAnnotation {

  private final String packageType;

  /**
   * The empty prefix maps the JSON property packageType to the builder method packageType();
   * build() passes the builder to the Lombok-generated constructor.
   */
  @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
  static final class BundleExtensionAnnotationBuilderImpl
      extends BundleExtensionAnnotationBuilder<
          BundleExtensionAnnotation, BundleExtensionAnnotationBuilderImpl> {
    @Override
    public BundleExtensionAnnotation build() {
      return new BundleExtensionAnnotation(this);
    }
  }
}
