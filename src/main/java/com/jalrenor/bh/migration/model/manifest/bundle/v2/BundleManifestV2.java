/*
 * Immutable V2 bundle manifest read from JSON via the builder: a statement with type, subjects,
 * predicate type, predicate, timestamp and contexts.
 */
package com.jalrenor.bh.migration.model.manifest.bundle.v2;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class BundleManifestV2 {
    String type;
    List<BundleManifestSubjectV2> subject;
    String predicateType;
    BundleManifestPredicateV2 predicate;
    String timestamp;
    List<String> contexts;

    /**
     * JsonIgnore keeps this shortcut out of the JSON; it throws NullPointerException when the
     * predicate is absent.
     */
    @JsonIgnore
    public String getCreatedBy() {
        return predicate.getCreatedBy();
    }
}
