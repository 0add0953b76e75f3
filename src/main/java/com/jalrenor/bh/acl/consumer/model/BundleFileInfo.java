package com.jalrenor.bh.acl.consumer.model;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * A file in the host's storage with its repository path and the host's item id (negative for an item not yet stored).
 */
@Getter
@ToString(callSuper = true)
@SuperBuilder
public class BundleFileInfo extends BundleArtifact {
    /**
     * A negative id means the item is not stored yet, so check the sign before looking it up.
     */
    private final long id;
    private final String repoPath;
}
