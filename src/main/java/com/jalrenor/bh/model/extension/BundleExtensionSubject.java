/*
 * One subject: a URI with its digest and annotations, each nested object deserialized by Jackson
 * through its own builder.
 */
package com.jalrenor.bh.model.extension;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@JsonDeserialize(builder = BundleExtensionSubject.BundleExtensionSubjectBuilderImpl.class)
@Getter
public class BundleExtensionSubject {

  private final String uri;
  private final BundleExtensionDigest digest;
  private final BundleExtensionAnnotation annotations;

  /**
   * Jackson calls uri(), digest() and annotations() on this builder by JSON name, then build()
   * constructs the immutable subject.
   */
  @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
  static final class BundleExtensionSubjectBuilderImpl
      extends BundleExtensionSubjectBuilder<
          BundleExtensionSubject, BundleExtensionSubjectBuilderImpl> {
    @Override
    public BundleExtensionSubject build() {
      return new BundleExtensionSubject(this);
    }
  }
}
