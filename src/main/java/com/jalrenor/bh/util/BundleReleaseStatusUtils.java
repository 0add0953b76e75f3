/*
 * Derives a bundle version's release status from its current stage and from how its promotion was
 * authorized.
 */
package com.jalrenor.bh.util;

import com.jalrenor.bh.model.enums.status.ReleaseStatus;
import com.jalrenor.bh.model.enums.type.PromotionAuthorizationType;

import jakarta.annotation.Nullable;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

@UtilityClass
public class BundleReleaseStatusUtils {

    @NonNull
    public static ReleaseStatus calculateReleaseStatus(@NonNull PromotionAuthorizationType authType, @NonNull String releaseStage,
                                             @Nullable String currentStage) {
        // Stages match case-insensitively, so "PROD" equals "prod"; a null currentStage never
        // matches and yields PRE_RELEASE.
        if (!releaseStage.equalsIgnoreCase(currentStage)) {
            // Not released at a specific release mode stage.
            return ReleaseStatus.PRE_RELEASE;
        }
        // At the release stage, only APP_TRUST_AUTHORIZED_PROMOTION gives TRUSTED_RELEASE.
        return PromotionAuthorizationType.APP_TRUST_AUTHORIZED_PROMOTION.equals(authType) ? 
                ReleaseStatus.TRUSTED_RELEASE :
                ReleaseStatus.RELEASED; 
    }

}
