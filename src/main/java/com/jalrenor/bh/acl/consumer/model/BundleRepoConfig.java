package com.jalrenor.bh.acl.consumer.model;

import lombok.Builder;
import lombok.Value;

/**
 * The configuration of a host repository: its type (LOCAL, REMOTE, VIRTUAL, FEDERATED) and package type.
 */
@Value
@Builder
public class BundleRepoConfig {
    /**
     * A string rather than an enum, so no type name is checked here.
     */
    String repoType;
    String packageType;
}
