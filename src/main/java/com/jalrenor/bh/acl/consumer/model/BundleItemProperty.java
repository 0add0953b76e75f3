package com.jalrenor.bh.acl.consumer.model;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * A property of a stored item: a key with its values.
 */
@Value
@Builder
@Jacksonized
public class BundleItemProperty {
    String key;
    List<String> values;
}
