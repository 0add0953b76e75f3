/*
 * Immutable predicate of a bundle's statement, read and written through a Jackson-aware builder,
 * with toBuilder for copies that change single fields.
 */
package com.jalrenor.bh.model.manifest.model.predicate;

import com.jalrenor.bh.model.enums.bundle.BundleOrigin;
import com.jalrenor.bh.resource.model.request.bundle.element.BundleSourceFilters;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder(toBuilder = true)
@Jacksonized
public class BundlePredicate {
    String timestamp;
    String createdBy;
    String serviceId;
    BundleOrigin origin;
    /**
     * Primitive, so an absent value reads as false.
     */
    boolean draft;
    List<BundlePredicateSource> sources;
    BundleSourceFilters filters;
}
