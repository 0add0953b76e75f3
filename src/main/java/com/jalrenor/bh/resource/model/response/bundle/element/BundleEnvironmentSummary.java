/*
 * Response element that pairs a label with a list of bundle version environments. It is serialized
 * with snake_case names, built through a builder that Jackson can also use to read it, and
 * compared field by field.
 */
package com.jalrenor.bh.resource.model.response.bundle.element;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.jalrenor.bh.model.environment.BundleVersionEnvironment;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@SuperBuilder
@Jacksonized
@Getter
@EqualsAndHashCode
public class BundleEnvironmentSummary {
  public String label;
  public List<BundleVersionEnvironment> versions;
}
