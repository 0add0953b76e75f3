package com.jalrenor.bh.resource.model.request.promotion.element;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

/**
 * Container for custom path mapping rules defined by the user in the promotion
 * request body.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record PromotionModifications(
    List<PromotionPathMapping> mappings) {}
