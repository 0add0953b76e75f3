package com.jalrenor.bh.acl.consumer.model.callhome;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

/**
 * A feature entry of a call-home report with its attributes.
 */
@Value
@Builder
public class BundleFeature {
    String featureId;
    /**
     * Values are plain Objects, so an attribute of any type is accepted.
     */
    Map<String, Object> attributes;
}
