/*
 * Predicate of a V3 promotion manifest: target environment, service ID, creator, and the
 * repository keys included in or excluded from the promotion.
 */
package com.jalrenor.bh.migration.model.manifest.promotion.v3;

import java.util.Set;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class BundlePromotionManifestPredicateV3 {
    String environment;
    String serviceId;
    String createdBy;
    Set<String> includedRepositoryKeys;
    Set<String> excludedRepositoryKeys;
}
