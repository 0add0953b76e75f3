package com.jalrenor.bh.acl.consumer.model.callhome;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * The call-home report of this module that the host submits.
 */
@Value
@Builder
public class BundleReport {
    /**
     * Names the reporting product; each feature carries its own attributes.
     */
    String productId;
    List<BundleFeature> features;
}
