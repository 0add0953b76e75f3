/*
 * Immutable holder for a release bundle promotion-targets reply, deserialized from snake_case JSON
 * through the Lombok builder.
 */
package com.jalrenor.bh.resource.model.response.promotion;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Jacksonized
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class TargetsPromotionResponse {
    /*
    {
      "release_bundle_name" : "my-release-bundle",
      "release_bundle_version" : "2.0.0",
      "created_millis" : 1588334082182
    }
     */
    String releaseBundleName;
    String releaseBundleVersion;
    /**
     * Boxed Long, so it stays null when the JSON omits created_millis.
     */
    Long createdMillis;
}
