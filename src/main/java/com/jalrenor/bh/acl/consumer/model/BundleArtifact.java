package com.jalrenor.bh.acl.consumer.model;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * A file in the host's storage: its name, SHA-256 and creation time (epoch millis).
 */
@Getter
@ToString
@SuperBuilder
public class BundleArtifact {
    private final String name;
    private final String sha2;
    private final long created;
}
