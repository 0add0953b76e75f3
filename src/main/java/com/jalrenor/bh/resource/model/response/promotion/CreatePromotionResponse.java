/*
 * Immutable JSON response describing a created promotion: the bundle version, target environment
 * and stage, repository key filters, creation time and extra artifact properties.
 */
package com.jalrenor.bh.resource.model.response.promotion;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.jalrenor.bh.model.bundle.BundleArtifactProperty;

import java.util.List;
import java.util.Set;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class CreatePromotionResponse {
    String repositoryKey;
    String releaseBundleName;
    String releaseBundleVersion;
    String environment;
    String stage;
    /**
     * Held as sets, so duplicate repository keys collapse and no order is promised.
     */
    Set<String> includedRepositoryKeys;
    Set<String> excludedRepositoryKeys;
    String created;
    /**
     * Carries the same creation moment as a number beside the text form in created; boxed, so it
     * may be null.
     */
    Long createdMillis;
    List<BundleArtifactProperty> artifactAdditionalProperties;
    String sourceEnvironment;
}
