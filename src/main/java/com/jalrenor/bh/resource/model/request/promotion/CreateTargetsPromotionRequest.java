package com.jalrenor.bh.resource.model.request.promotion;

import java.util.Map;

/** Targets promotion of a closed distribution transaction: the target paths per artifact. */
public record CreateTargetsPromotionRequest(Map<String, Map<String, String>> mappings) {
}
