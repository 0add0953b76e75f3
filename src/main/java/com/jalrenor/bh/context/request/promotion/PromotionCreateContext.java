/*
 * Carries a promotion request: query flags, operation type, an optional creation time chosen by
 * the user, the signing key header and the pre-promotion id, plus switches that only the builder
 * sets. getOperationType resolves the raw operation string on each call.
 * toBundleVersionFinalizeContext derives a finalize request for the same version from these
 * values.
 */
package com.jalrenor.bh.context.request.promotion;

import com.jalrenor.bh.context.SigningKeyContext;
import com.jalrenor.bh.context.converter.ToBundleEvidenceCreateContext;
import com.jalrenor.bh.context.request.bundle.BundleVersionFinalizeContext;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;
import com.jalrenor.bh.context.request.promotion.options.PromotionOperationType;
import com.jalrenor.bh.util.BundleConstants;

import jakarta.validation.constraints.Pattern;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.QueryParam;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.experimental.SuperBuilder;

/**
 * Promotes a Release Bundle version; its creation time (epoch millis) identifies the promotion.
 */
@Getter
@SuperBuilder(toBuilder = true)
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class PromotionCreateContext extends BundleVersionBaseContext
        implements SigningKeyContext, ToBundleEvidenceCreateContext {
    @QueryParam("async")
    private boolean async;

    /**
     * The pattern is case-insensitive and must match the whole value, so "MOVE" passes and "moved"
     * fails. When absent, the operation defaults to "copy".
     */
    @QueryParam("operation")
    @DefaultValue("copy")
    @Pattern(regexp = "(?i)copy|move|keep", message = "Supported values for the 'operation' parameter include {copy, move, keep}")
    private String operationType;

    /** A creation time chosen by the user, instead of the current time. */
    @QueryParam("promotion_created_millis")
    private Long promotionCreatedMillisFromUser;

    @HeaderParam(BundleConstants.REQUEST_HEADER_CRYPTO_KEY_NAME)
    private String signingKeyName;

    /** The PRE_PROMOTION audit (condition evaluation) that preceded this promotion. */
    @QueryParam("pre_promotion_id")
    private String prePromotionId;

    @QueryParam("promote_from_latest_stage")
    private boolean promoteFromLatestStage;

    /**
     * This field and rollbackPromotion have no request annotation and are set through the builder,
     * as BundleVersionCreateContext.toPromotionCreateContext does for this one.
     */
    private boolean useRbv2DefaultRepo;

    private boolean rollbackPromotion;

    /**
     * The builder defaults this to true, and an explicit builder call can set it to false.
     */
    @Builder.Default
    private boolean mutable = true;

    @NonNull
    public PromotionOperationType getOperationType() {
        return PromotionOperationType.resolve(operationType);
    }

    @Override
    public void setSigningKeyName(@NonNull String signingKeyName) {
        this.signingKeyName = signingKeyName;
    }

    @NonNull
    public BundleVersionFinalizeContext toBundleVersionFinalizeContext() {
        // Copies the name, version, keys, signing key and user agent but not createdMillis, so the
        // finalize context gets its own build-time stamp instead of the promotion's.
        return BundleVersionFinalizeContext.builder()
                .releaseBundleName(getReleaseBundleName())
                .releaseBundleVersion(getReleaseBundleVersion())
                .repositoryKey(getRepositoryKey())
                .projectKey(getProjectKey())
                .signingKeyName(signingKeyName)
                .userAgent(getUserAgent())
                .build();
    }
}
