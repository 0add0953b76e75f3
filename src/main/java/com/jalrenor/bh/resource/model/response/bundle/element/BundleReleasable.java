/*
 * Immutable model of one releasable in a bundle response; Jackson reads and writes it through the
 * Lombok builder, using snake_case keys such as package_type and releasable_size.
 */
package com.jalrenor.bh.resource.model.response.bundle.element;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundleReleasable {
  String name;
  String version;
  String packageType;
  String releasableType;
  String sha256;
  long releasableSize;

  /**
   * Left out of the JSON only when null; an empty list is still written as [].
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  List<BundleReleasableSource> sources;

  /**
   * Left out when null or empty.
   */
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  List<BundleReleasableArtifact> artifacts;
}
