package com.jalrenor.bh.model.manifest;

import com.jalrenor.bh.model.manifest.model.InTotoStatement;
import com.jalrenor.bh.model.manifest.model.predicate.PromotionPredicate;

import lombok.Value;

/**
 * A promotion manifest: the in-toto statement that is signed into the promotion's DSSE envelope.
 */
@Value
public class PromotionManifest {
    /**
     * Unlike BundleManifest, this class is not annotated to serialize as the bare statement.
     */
    InTotoStatement<PromotionPredicate> statement;
}
