package com.jalrenor.bh.acl.consumer.model;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Builder;
import lombok.Value;

/**
 * An artifact collected as content of a Release Bundle, with the ids of the sources it was collected from.
 */
@Value
@Builder(toBuilder = true)
public class BundleSourceItem {
    String repoPath;
    String checksum;
    long size;
    String sourceRepositoryKey;
    String packageType;
    String packageName;
    String packageVersion;
    List<BundleItemProperty> properties;
    PackageArtifactRole artifactRole;
    boolean fromAnotherBundle;
    Long sourceBundleCreatedAt;
    @Builder.Default
    Set<Integer> sourceIds = new HashSet<>();

    /** Marked as from another bundle, or collected from one (it carries that bundle's creation time). */
    public boolean isFromAnotherBundle() {
        // Either marker counts, so a null creation time alone leaves the answer to the flag.
        return fromAnotherBundle || sourceBundleCreatedAt != null;
    }
}
