/*
 * Immutable JSON element identifying a build that is a releasable source: name, number, repository
 * key and timestamp, all as snake_case text.
 */
package com.jalrenor.bh.resource.model.response.bundle.element;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BundleReleasableSourceBuild {
    String name;
    String number;
    String repoKey;
    String timestamp;
}
