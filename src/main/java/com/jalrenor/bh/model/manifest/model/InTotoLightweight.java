package com.jalrenor.bh.model.manifest.model;

import com.jalrenor.bh.model.manifest.model.predicate.LightweightPredicate;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * An in-toto statement read for its predicate only, without the subjects and the source data.
 */
@Value
@Builder
@Jacksonized
public class InTotoLightweight {
    /**
     * Only the predicate is bound. The subject and _type fields are not read into this type.
     */
    LightweightPredicate predicate;
}
