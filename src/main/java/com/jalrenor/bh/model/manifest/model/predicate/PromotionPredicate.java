/*
 * Immutable value, built with a Lombok builder that Jackson also uses to deserialize, holding
 * promotion metadata, an operation type, provenance descriptors and a target.
 */
package com.jalrenor.bh.model.manifest.model.predicate;

import com.jalrenor.bh.context.request.promotion.options.PromotionOperationType;
import com.jalrenor.bh.model.manifest.model.resource.ResourceDescriptor;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class PromotionPredicate {
    String timestamp;
    String createdBy;
    String serviceId;
    String baseUrl;
    PromotionOperationType operationType;
    List<ResourceDescriptor> provenance;
    PromotionTarget target;
    /**
     * As a primitive boolean it is false when the builder never sets it.
     */
    boolean mutable;
}
