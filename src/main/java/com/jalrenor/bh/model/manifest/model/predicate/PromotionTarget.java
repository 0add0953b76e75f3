/*
 * Immutable target, deserialized through its builder, naming an environment, repository keys to
 * include and exclude, and a list of path mappings.
 */
package com.jalrenor.bh.model.manifest.model.predicate;

import java.util.List;
import java.util.Set;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class PromotionTarget {
    String environment;
    Set<String> includedRepositoryKeys;
    Set<String> excludedRepositoryKeys;
    List<PromotionPredicatePathMapping> pathMappings;
}
