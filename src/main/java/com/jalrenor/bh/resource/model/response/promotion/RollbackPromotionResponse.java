/*
 * Immutable holder for a promotion rollback reply read from snake_case JSON; each field is set
 * once through the builder and read by getter.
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
public class RollbackPromotionResponse {
    /*
    {
      "repository_key" : "default",
      "release_bundle_name" : "my-release-bundle",
      "release_bundle_version" : "2.0.0",
      "rollback_from_environment" : "PROD",
      "rollback_from_stage" : "",
      "rollback_to_environment" : "PROD",
      "rollback_to_stage" : ""
    }
     */
    String repositoryKey;
    String releaseBundleName;
    String releaseBundleVersion;
    String rollbackFromEnvironment;
    String rollbackFromStage;
    String rollbackToEnvironment;
    String rollbackToStage;
}
