/*
 * One filter criterion for source items, by path, digest or package coordinates. Every field is
 * optional.
 */
package com.jalrenor.bh.resource.model.request.bundle.element;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundleSourceFilter {
    String path;
    String sha256;
    String packageType;
    String packageName;
    String packageVersion;
}
