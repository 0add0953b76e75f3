/*
 * Immutable statement naming its subjects, a predicate type and an untyped predicate, plus a
 * timestamp and contexts. Jackson reads it through the nested builder and writes fields in the
 * listed order, with the type field emitted as _type.
 */
package com.jalrenor.bh.model.extension;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@JsonPropertyOrder(value = { "_type", "subject", "predicateType", "predicate", "timestamp", "contexts" })
@JsonDeserialize(builder = BundleExtensionDescriptor.BundleExtensionDescriptorBuilderImpl.class)
@Getter
public class BundleExtensionDescriptor {

  @JsonProperty("_type")
  private final String type;
  private final List<BundleExtensionSubject> subject;
  private final String predicateType;
  // The wildcard map keeps whatever JSON object the predicate holds, without a fixed schema.
  private final Map<?, ?> predicate;
  private final String timestamp;
  private final List<String> contexts;

  // The property order and the empty-prefix builder let Jackson fill each field from its JSON
  // name, after which build() calls the generated constructor.
  @JsonPropertyOrder(value = { "_type", "subject", "predicateType", "predicate", "timestamp", "contexts" })
  @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
  static final class BundleExtensionDescriptorBuilderImpl
      extends BundleExtensionDescriptorBuilder<
          BundleExtensionDescriptor, BundleExtensionDescriptorBuilderImpl> {
    @Override
    public BundleExtensionDescriptor build() {
      return new BundleExtensionDescriptor(this);
    }
  }
}
