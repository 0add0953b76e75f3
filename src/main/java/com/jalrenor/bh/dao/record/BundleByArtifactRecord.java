/*
 * Immutable row of a bundle-by-artifact lookup: one bundle version holding the artifact, with its
 * status, creation data, draft flag, origin and current stage; Lombok supplies the getters and
 * builder.
 */
package com.jalrenor.bh.dao.record;

import com.jalrenor.bh.model.enums.bundle.BundleOrigin;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.type.PromotionAuthorizationType;

import lombok.Builder;
import lombok.Value;

/**
 * A bundle version that contains a given artifact, with its current stage.
 */
@Value
@Builder
public class BundleByArtifactRecord {
    String repoKey;
    String bundleName;
    String bundleVersion;
    EventStatus status;
    String createdBy;
    long createdAt;
    String tag;
    boolean draft;
    BundleOrigin origin;
    String currentStage;
    PromotionAuthorizationType authorizationType;
}
