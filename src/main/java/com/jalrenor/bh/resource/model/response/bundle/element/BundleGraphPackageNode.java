/*
 * Graph node that adds a package_id to the fields of BundleGraphNode. The parent's fields are set
 * through the same inherited builder.
 */
package com.jalrenor.bh.resource.model.response.bundle.element;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@SuperBuilder
@Jacksonized
@Getter
public class BundleGraphPackageNode extends BundleGraphNode {
  private final String packageId;

}
