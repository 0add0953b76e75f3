package com.jalrenor.bh.dao.record;

import com.jalrenor.bh.acl.consumer.model.PackageArtifactRole;

import lombok.Builder;
import lombok.Value;

/**
 * Promotion Artifact database record. Each PromotionArtifact belongs to one Promotion, identified by its
 * promotionId.
 */
@Value
@Builder(toBuilder = true)
public class PromotionArtifactRecord {

    /**
     * Fields are final, so changes are made by copying through toBuilder().
     */
    long promotionArtifactId;
    long promotionId;
    String repositoryPath;
    String originalRelPath;
    String binarySha256;
    /**
     * Unset on the builder, both flags default to false.
     */
    boolean keepOnDelete;
    boolean mutable;

    // Package data stored as plain strings
    String packageType;
    String packageName;
    String packageVersion;
    PackageArtifactRole packageArtifactRole;
}
